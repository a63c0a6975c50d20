package com.dorsavo.map.air;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders Map.Entry objects by their keys with the wrapped key comparator. compare casts both
 * arguments to Map.Entry, so an argument of any other type fails with ClassCastException.
 */
class ComparatorEntryOrder<K, V> implements Serializable, Comparator {
	private static final long serialVersionUID = 33815974174208843L;
	
	private final Comparator<? super K> comparator;
	
	ComparatorEntryOrder(Comparator<? super K> comparator) {
		this.comparator = comparator;
	}
	
	public int compareEntries(Map.Entry<K, V> entry1, Map.Entry<K, V> entry2) {
		return comparator.compare(entry1.getKey(), entry2.getKey());
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareEntries((Map.Entry)object1, (Map.Entry)object2);
	}
}
