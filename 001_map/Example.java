/*
 * Fills an AirConcurrentMap with four stock counts and prints one lookup and the keys around an
 * absent key, then sums the values by handing a local visitor to visit.
 */
import com.dorsavo.map.air.AirConcurrentMap;
import com.dorsavo.map.visitor.MapVisitor;

public class Example {
    public static void main(String[] args) {
        AirConcurrentMap<String, Integer> stock = new AirConcurrentMap<>();
        stock.put("apple", 12);
        stock.put("cherry", 40);
        stock.put("banana", 7);
        stock.put("damson", 3);
        System.out.println("banana -> " + stock.get("banana"));
        // "carrot" sorts between "banana" and "cherry", so the floor is banana and the ceiling is
        // cherry.
        System.out.println("floor of carrot -> " + stock.floorKey("carrot"));
        System.out.println("ceiling of carrot -> " + stock.ceilingKey("carrot"));

        class Sum extends MapVisitor<String, Integer> {
            long total;

            @Override
            public void visit(String key, Integer value) {
                total += value;
            }
        }
        Sum sum = new Sum();
        stock.visit(sum);
        System.out.println("sum of values -> " + sum.total);
    }
}
