package com.dorsavo.map.air;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AirConcurrentMapTest {

	@Test
	void worksAsAMapWhileBlocksSplitAndMerge() {
		AirConcurrentMap<Integer, String> map = new AirConcurrentMap<>();
		assertTrue(map.isEmpty());
		for (int i = 0; i < 2000; i++)
			assertNull(map.put(i, "v" + i));
		assertEquals(2000, map.size());
		assertTrue(map.getBlockCount() > 3, "2000 entries do not fit in blocks of 512");
		assertNull(map.validityTest());
		assertEquals("v1234", map.get(1234));
		assertNull(map.get(5000));

		assertEquals("v5", map.putIfAbsent(5, "x"));
		assertNull(map.putIfAbsent(5000, "x"));
		assertEquals("v5", map.replace(5, "y"));
		assertNull(map.replace(6000, "y"));
		assertFalse(map.containsKey(6000));
		assertFalse(map.replace(5, "wrong", "z"));
		assertTrue(map.replace(5, "y", "z"));
		assertEquals("z", map.get(5));
		assertFalse(map.remove(7, "wrong"));
		assertTrue(map.remove(7, "v7"));
		assertFalse(map.containsKey(7));
		assertTrue(map.containsKey(8));
		assertTrue(map.containsValue("v8"));
		assertFalse(map.containsValue("v7"));

		int blocks = map.getBlockCount();
		for (int i = 0; i < 1900; i++)
			map.remove(i);
		assertTrue(map.getBlockCount() < blocks, "emptied blocks merge");
		assertNull(map.validityTest());
		assertEquals(101, map.size());
		assertFalse(map.isEmpty());

		map.clear();
		assertTrue(map.isEmpty());
		assertEquals(0, map.size());
		assertNull(map.get(1950));
		assertThrows(NullPointerException.class, () -> map.put(null, "a"));
		assertThrows(NullPointerException.class, () -> map.put(1, null));
		assertThrows(NullPointerException.class, () -> map.get(null));
	}
}
