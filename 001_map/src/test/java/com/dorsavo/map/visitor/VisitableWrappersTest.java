/*
 * Feeds array, list, map and set wrappers to one recording visitor to check which key each passes
 * with an element. It also checks the range rules on their constructors.
 */
package com.dorsavo.map.visitor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VisitableWrappersTest {

	/** Records each visited entry as key=value. */
	static final class Recorder extends MapVisitor<Object, Object> {
		final List<String> seen = new ArrayList<>();

		@Override
		public void visit(Object key, Object value) {
			seen.add(key + "=" + value);
		}
	}

	@Test
	void wrapArraysListsMapsAndSets() {
		Recorder recorder = new Recorder();
		// Array and list wrappers pass each element's index as its key over a start-inclusive,
		// end-exclusive range, so 1 to 3 gives b and c. The set wrapper pairs every element with
		// the given value 0.
		new VisitableArrayWrapper<>(new String[] { "a", "b", "c" }, 1, 3).visit(recorder);
		new VisitableListWrapper<>(Arrays.asList("x", "y", "z"), 0, 2).visit(recorder);
		Map<String, Integer> map = new LinkedHashMap<>();
		map.put("m", 1);
		map.put("n", 2);
		new VisitableMapWrapper<>(map).visit(recorder);
		new VisitableSetWrapper<>(new TreeSet<>(Arrays.asList("q", "p")), 0).visit(recorder);
		assertEquals(Arrays.asList("1=b", "2=c", "0=x", "1=y", "m=1", "n=2", "p=0", "q=0"), recorder.seen);

		List<String> whole = new ArrayList<>();
		new MapVisitor<Long, String>() {
			@Override
			public void visit(Long key, String value) {
				whole.add(key + value);
			}
		}.visit(new VisitableArrayWrapper<>(new String[] { "u", "v" }));
		assertEquals(Arrays.asList("0u", "1v"), whole);

		// An end past the length, a negative start, and a start after the end each throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new VisitableArrayWrapper<>(new String[2], 1, 3));
		assertThrows(IllegalArgumentException.class, () -> new VisitableArrayWrapper<>(new String[2], -1, 1));
		assertThrows(IllegalArgumentException.class, () -> new VisitableListWrapper<>(Arrays.asList("a"), 1, 0));
	}
}
