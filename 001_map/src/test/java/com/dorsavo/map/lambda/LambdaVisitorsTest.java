/*
 * Runs each lambda-built threaded visitor on an AirConcurrentMap and on a TreeMap with the same
 * 20000 entries and expects equal results from both. It then checks how
 * CollectingThreadedMapVisitor merges nested splits. Last, it checks how ForEachWrapper and
 * MapVisitorBiConsumerWrapper hand entries to plain consumers.
 */
package com.dorsavo.map.lambda;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsavo.map.air.AirConcurrentMap;
import com.dorsavo.map.visitor.VisitableMapWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;

import org.junit.jupiter.api.Test;

class LambdaVisitorsTest {

	/** Sums values; splits and merges its own copies. */
	static final class Total implements ThreadedBiConsumer<Integer, Integer> {
		long total;

		@Override
		public void accept(Integer key, Integer value) {
			total += value;
		}

		@Override
		public ThreadedBiConsumer<Integer, Integer> split() {
			return new Total();
		}

		@Override
		public void merge(ThreadedBiConsumer<Integer, Integer> other) {
			total += ((Total) other).total;
		}
	}

	@Test
	void giveTheSameResultsOnAnAirMapAndOnAPlainMap() {
		AirConcurrentMap<Integer, Integer> air = new AirConcurrentMap<>();
		TreeMap<Integer, Integer> plain = new TreeMap<>();
		for (int i = 0; i < 20000; i++) {
			// The values are i % 7. Keys 0 to 19998 make 2857 full cycles summing 2857 * 21 =
			// 59997, and 19999 % 7 is 0, which also yields the "19999:0" pair.
			air.put(i, i % 7);
			plain.put(i, i % 7);
		}
		for (Map<Integer, Integer> map : Arrays.<Map<Integer, Integer>>asList(air, plain)) {
			String on = map.getClass().getSimpleName();
			assertEquals(599989999L, new MapReduceThreadedMapVisitor<Integer, Integer, Long>((k, v) -> (long) k * v, 0L, Long::sum).getResult(map), on);
			assertEquals(59997, new ValueReducerThreadedMapVisitor<Integer, Integer>(0, Integer::sum).getResult(map), on);
			// 2857 matches the number of entries whose value is 3, one per full cycle.
			assertEquals(2857, new ValueCounterThreadedMapVisitor<Integer, Integer>().getResult(map, 3), on);
			List<Integer> keys = new KeyCollectingThreadedMapVisitor<Integer, Integer, List<Integer>>(ArrayList::new, List::add,
					(BiConsumer<List<Integer>, List<Integer>>) List::addAll).getResult(map);
			assertEquals(20000, keys.size(), on);
			// Keys are compared as sets, so the check does not depend on the order in which split
			// parts are merged.
			assertEquals(new HashSet<>(plain.keySet()), new HashSet<>(keys), on);
			Set<Integer> values = new ValueCollectingThreadedMapVisitor<Integer, Integer, Set<Integer>>(HashSet::new, Set::add, Set::addAll).getResult(map);
			assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6), values, on);
			BinaryOperator<List<String>> joined = (a, b) -> {
				List<String> both = new ArrayList<>(a);
				both.addAll(b);
				return both;
			};
			List<String> pairs = new CollectingThreadedMapVisitor<Integer, Integer, List<String>, String>((k, v) -> k + ":" + v, ArrayList::new,
					List::add, joined).getResult(map);
			assertEquals(20000, pairs.size(), on);
			assertTrue(pairs.contains("19999:0"), on);
		}

		// A split of a split merges its child into its own container, not into the first visitor's.
		CollectingThreadedMapVisitor<Integer, Integer, List<Integer>, Integer> root = new CollectingThreadedMapVisitor<>((k, v) -> k,
				ArrayList::new, List::add, (BinaryOperator<List<Integer>>) (a, b) -> {
					List<Integer> both = new ArrayList<>(a);
					both.addAll(b);
					return both;
				});
		// Presetting root.result to [1] lets the merged list show each level's part in order: 1
		// from root, 2 from child, 3 from grandchild.
		root.result = new ArrayList<>(List.of(1));
		CollectingThreadedMapVisitor<Integer, Integer, List<Integer>, Integer> child = root.split(), grandchild = child.split();
		child.visit((Integer) 2, (Integer) 0);
		grandchild.visit((Integer) 3, (Integer) 0);
		child.merge(grandchild);
		root.merge(child);
		assertEquals(List.of(1, 2, 3), root.result);

		Total threaded = new Total();
		new ForEachWrapper<Integer, Integer>(air.getVisitable()).forEach(threaded);
		assertEquals(59997, threaded.total);
		long[] total = { 0 };
		// The wrapped TreeMap and the air map's visit through MapVisitorBiConsumerWrapper each add
		// 59997 to the same array cell, giving twice that.
		new ForEachWrapper<Integer, Integer>(new VisitableMapWrapper<>(plain)).forEach((k, v) -> total[0] += v);
		air.visit(new MapVisitorBiConsumerWrapper<Integer, Integer>((k, v) -> total[0] += v));
		assertEquals(2 * 59997, total[0]);
	}
}
