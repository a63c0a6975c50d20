package com.dorsavo.map.air;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders Map.Entry objects by the natural ordering of their keys, casting the first key to
 * Comparable. The class holds no state, so the shared INSTANCE can serve every caller.
 */
class NaturalEntryOrder implements Serializable, Comparator {
	private static final long serialVersionUID = 1983698621457803678L;
	
	static Comparator INSTANCE = new NaturalEntryOrder();
	
	public int compareEntries(Map.Entry<Object, Object> entry1, Map.Entry<Object, Object> entry2) {
		return ((Comparable<Object>)entry1.getKey()).compareTo(entry2.getKey());
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareEntries((Map.Entry)object1, (Map.Entry)object2);
	}
}
