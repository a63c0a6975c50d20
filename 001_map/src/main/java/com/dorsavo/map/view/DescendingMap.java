/*
 * Reverses a ConcurrentNavigableMap by answering each directional query with its mirror on the
 * delegating superclass: first with last, lower with higher, floor with ceiling, pollFirst with
 * pollLast. Range views swap the from and to bounds, take the matching range of the backing map
 * and reverse it again through descendingMap. Key and entry sets come from the descending forms of
 * the backing views.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Implements descending views of a {@link ConcurrentNavigableMap}.
 */
public class DescendingMap<K, V> extends DelegatingNavigableMap<K, V> implements Serializable {
	private static final long serialVersionUID = -2493273157883664306L;

	/**
	 * Lazily built by comparator() and reused after that.
	 */
	Comparator<? super K> cachedComparator = null;

	public DescendingMap(final ConcurrentNavigableMap<K, V> map) {
		super(map);
	}

	@Override
	public Comparator<? super K> comparator() {
		if (cachedComparator == null)
			cachedComparator = Collections.reverseOrder(backingMap.comparator());
		return cachedComparator;
	}

	@Override
	public K firstKey() {
		return super.lastKey();
	}

	@Override
	public K lastKey() {
		return super.firstKey();
	}

	@Override
	public Entry<K, V> lowerEntry(final K key) {
		return super.higherEntry(key);
	}

	@Override
	public K lowerKey(final K key) {
		return super.higherKey(key);
	}

	@Override
	public Entry<K, V> floorEntry(final K key) {
		return super.ceilingEntry(key);
	}

	@Override
	public K floorKey(final K key) {
		return super.ceilingKey(key);
	}

	@Override
	public Entry<K, V> ceilingEntry(final K key) {
		return super.floorEntry(key);
	}

	@Override
	public K ceilingKey(final K key) {
		return super.floorKey(key);
	}

	@Override
	public Entry<K, V> higherEntry(final K key) {
		return super.lowerEntry(key);
	}

	@Override
	public K higherKey(final K key) {
		return super.lowerKey(key);
	}

	@Override
	public Entry<K, V> firstEntry() {
		return super.lastEntry();
	}

	@Override
	public Entry<K, V> lastEntry() {
		return super.firstEntry();
	}

	@Override
	public Entry<K, V> pollFirstEntry() {
		return super.pollLastEntry();
	}

	@Override
	public Entry<K, V> pollLastEntry() {
		return super.pollFirstEntry();
	}

	@Override
	public ConcurrentNavigableMap<K, V> descendingMap() {
		// Reversing a reversed view returns the original backing map itself.
		return backingMap;
	}

	@Override
	public NavigableSet<K> keySet() {
		// keySet and navigableKeySet both yield the reversed key order; descendingKeySet swaps
		// back to the superclass's ascending set.
		return super.descendingKeySet();
	}

	@Override
	public NavigableSet<K> navigableKeySet() {
		return super.descendingKeySet();
	}

	@Override
	public NavigableSet<K> descendingKeySet() {
		return super.navigableKeySet();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new DescendingEntrySet<K, V>(backingMap);
	}

	@Override
	public Collection<V> values() {
		// Built over this view rather than over the backing map.
		return new MapValues<>(this);
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(final K fromKey, final boolean fromInclusive, final K toKey,
			final boolean toInclusive) {
		// A descending range from 9 down to 3 is the backing range 3 to 9, so the bounds and their
		// inclusive flags are swapped before the result is reversed.
		return backingMap.subMap(toKey, toInclusive, fromKey, fromInclusive).descendingMap();
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(final K toKey, final boolean toInclusive) {
		// The head of the reversed map holds the keys above toKey, hence the backing tail map.
		return backingMap.tailMap(toKey, toInclusive).descendingMap();
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(final K fromKey, final boolean fromInclusive) {
		return backingMap.headMap(fromKey, fromInclusive).descendingMap();
	}
}
