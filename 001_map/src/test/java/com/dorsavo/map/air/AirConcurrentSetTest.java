/*
 * Checks AirConcurrentSet as a sorted set. add and remove report whether the set changed, and
 * navigation and range views follow element order. The constructors take the ordering from a
 * sorted source or a comparator, and use natural order otherwise.
 */
package com.dorsavo.map.air;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class AirConcurrentSetTest {

	@Test
	void holdsItsElementsInOrderAndNavigates() {
		AirConcurrentSet<Integer> set = new AirConcurrentSet<>();
		for (int i = 0; i < 2000; i++)
			assertTrue(set.add(i));
		assertFalse(set.add(5));
		assertTrue(set.remove(5));
		assertFalse(set.remove(5));
		assertFalse(set.contains(5));
		assertTrue(set.contains(6));
		// 2000 adds minus the removed 5 leave 1999, and floor(5) and ceiling(5) step over the gap
		// to 4 and 6.
		assertEquals(1999, set.size());
		assertEquals(4, set.floor(5));
		assertEquals(6, set.higher(5));
		assertEquals(4, set.lower(6));
		assertEquals(6, set.ceiling(5));
		assertEquals(0, set.first());
		assertEquals(1999, set.last());
		assertEquals(1999, set.descendingSet().first());
		assertEquals(Arrays.asList(10, 11, 12, 13, 14), new ArrayList<>(set.subSet(10, 15)));
		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(set.headSet(3)));
		assertEquals(Arrays.asList(1997, 1998, 1999), new ArrayList<>(set.tailSet(1997)));
		// Excluding 12 and including 14 gives 13 and 14, which the descending view yields as 14,
		// 13.
		assertEquals(Arrays.asList(14, 13), new ArrayList<>(set.subSet(12, false, 14, true).descendingSet()));
		NavigableSet<Integer> sub = set.subSet(10, 15);
		// Outside its range, a subset view refuses add with IllegalArgumentException but answers
		// contains with false.
		assertThrows(IllegalArgumentException.class, () -> sub.add(20));
		assertFalse(sub.contains(20));

		List<Integer> down = new ArrayList<>();
		set.descendingIterator().forEachRemaining(down::add);
		assertEquals(1999, down.size());
		assertEquals(1999, down.get(0));
		Iterator<Integer> it = set.iterator();
		assertEquals(0, it.next());
		// Removing 0 through the iterator leaves 1 first. pollFirst then takes 1, and pollLast
		// takes 1999.
		it.remove();
		assertEquals(1, set.first());
		assertEquals(1, set.pollFirst());
		assertEquals(1999, set.pollLast());
	}

	@Test
	void buildsFromCollectionsSetsAndComparators() {
		AirConcurrentSet<Integer> fromList = new AirConcurrentSet<>(Arrays.asList(3, 1, 2));
		assertTrue(fromList.contains(1));
		assertFalse(fromList.add(2), "an element already there");
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(fromList));
		// A HashSet carries no comparator, so its elements come out in natural order, while the
		// reversed TreeSet passes its comparator on.
		assertEquals(Arrays.asList("p", "q"), new ArrayList<>(new AirConcurrentSet<>(new HashSet<>(Arrays.asList("q", "p")))));
		TreeSet<String> reversed = new TreeSet<>(Comparator.reverseOrder());
		reversed.addAll(Arrays.asList("p", "q"));
		AirConcurrentSet<String> fromSorted = new AirConcurrentSet<>(reversed);
		assertEquals(Arrays.asList("q", "p"), new ArrayList<>(fromSorted));
		assertTrue(fromSorted.contains("p"));
		AirConcurrentSet<String> byComparator = new AirConcurrentSet<>(Collections.reverseOrder());
		byComparator.add("a");
		byComparator.add("b");
		assertEquals(Arrays.asList("b", "a"), new ArrayList<>(byComparator));
		// One null element makes the copying constructor throw NullPointerException.
		assertThrows(NullPointerException.class, () -> new AirConcurrentSet<>(Arrays.asList(1, null)));
	}
}
