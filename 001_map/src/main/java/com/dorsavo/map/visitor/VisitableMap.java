package com.dorsavo.map.visitor;

/**
 * Class VisitableMap is a combination of the Visitor and Command patterns to enable complex tasks to be executed on
 * a Map in a single tight loop through the map entries.  The VisitableMap only has to provide 2 simple
 * methods to implement this:
 * <ol>
 * <li>getVisitable() should return a reference to the Visitable object that holds the visiting options
 * <li>visit(MapVisitor<K,V>) should call the MapVisitor's visit(K,V) method on each of its entries in turn
 * </ol>
 * 
 * If you implement a MapVisitor which is able to perform the desired function on a single map entry (the
 * function may access additional fields for context or for accumulating a result), and then pass that
 * visitor into the VisitableMap.visit() method.  All the map entries will be reached, and the result
 * can be obtained from additional fields in the MapVisitor itself.
 * 
 * @param <K> - the key type for the map
 * @param <V> - the value type for the map
 */
public interface VisitableMap<K,V> {

	/**
	 * Gives callers the holder of the visiting options, such as threading and reordering flags.
	 */
	public abstract Visitable<K, V> getVisitable();
	
	/**
	 * Each entry is passed to visitor.visit(K,V) in turn. The wildcards let a visitor of
	 * supertypes visit this map.
	 */
	public void visit(MapVisitor<? super K, ? super V> visitor);
}
