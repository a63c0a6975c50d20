/*
 * Wraps a ConcurrentNavigableMap and forwards the map operations to it, so this object reads and
 * writes the same entries as the wrapped map. The key comparator is read once, at construction.
 * Range views, key sets, the entry set and values all come straight from the backing map, so
 * changes made through them land in it directly. equals and hashCode are forwarded as well, so
 * this wrapper compares and hashes as the backing map does.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

public class DelegatingNavigableMap<K, V> extends AbstractConcurrentNavigableMap<K, V> implements Serializable {
	private static final long serialVersionUID = -697818258003552870L;

	@Override
	public Comparator<? super K> comparator() {
		// Returns the comparator captured when the wrapper was built; null means the keys use
		// their natural ordering.
		return this.keyComparator;
	}

	protected final ConcurrentNavigableMap<K, V> backingMap;
	private final Comparator<? super K> keyComparator;

	/**
	 * The backing map must not be null: its comparator() is called at once, so a null map throws
	 * NullPointerException here.
	 */
	public DelegatingNavigableMap(final ConcurrentNavigableMap<K, V> backingMap) {
		this.backingMap = backingMap;
		this.keyComparator = backingMap.comparator();
	}

	@Override
	public V putIfAbsent(final K key, final V value) {
		return backingMap.putIfAbsent(key, value);
	}

	@Override
	public boolean remove(final Object key, final Object value) {
		return backingMap.remove(key, value);
	}

	@Override
	public boolean replace(final K key, final V oldValue, final V newValue) {
		return backingMap.replace(key, oldValue, newValue);
	}

	@Override
	public V replace(final K key, final V value) {
		return backingMap.replace(key, value);
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(final K fromKey, final boolean fromInclusive, final K toKey, final boolean toInclusive) {
		return backingMap.subMap(fromKey, fromInclusive, toKey, toInclusive);
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(final K toKey, final boolean inclusive) {
		return backingMap.headMap(toKey, inclusive);
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(final K fromKey, final boolean inclusive) {
		return backingMap.tailMap(fromKey, inclusive);
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(final K fromKey, final K toKey) {
		// The two-argument form includes fromKey and excludes toKey, then goes through the
		// four-argument subMap so the backing map builds the view; for keys a to f, subMap("b",
		// "e") holds b, c and d.
		return subMap(fromKey, true, toKey, false);
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(final K toKey) {
		// toKey is excluded; for keys a to f, headMap("c") holds only a and b.
		return headMap(toKey, false);
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(final K fromKey) {
		// fromKey is included; for keys a to f, tailMap("e") holds e and f.
		return tailMap(fromKey, true);
	}

	@Override
	public NavigableSet<K> keySet() {
		// The key set comes from the backing map and is not cached here, so removing a key through
		// it removes that mapping from the backing map.
		return backingMap.keySet();
	}

	@Override
	public K firstKey() {
		return backingMap.firstKey();
	}

	@Override
	public K lastKey() {
		return backingMap.lastKey();
	}

	@Override
	public Map.Entry<K, V> lowerEntry(final K key) {
		return backingMap.lowerEntry(key);
	}

	@Override
	public K lowerKey(final K key) {
		return backingMap.lowerKey(key);
	}

	@Override
	public Map.Entry<K, V> floorEntry(final K key) {
		return backingMap.floorEntry(key);
	}

	@Override
	public K floorKey(final K key) {
		return backingMap.floorKey(key);
	}

	@Override
	public Map.Entry<K, V> ceilingEntry(final K key) {
		return backingMap.ceilingEntry(key);
	}

	@Override
	public K ceilingKey(final K key) {
		return backingMap.ceilingKey(key);
	}

	@Override
	public Map.Entry<K, V> higherEntry(final K key) {
		return backingMap.higherEntry(key);
	}

	@Override
	public K higherKey(final K key) {
		return backingMap.higherKey(key);
	}

	@Override
	public Map.Entry<K, V> firstEntry() {
		return backingMap.firstEntry();
	}

	@Override
	public Map.Entry<K, V> lastEntry() {
		return backingMap.lastEntry();
	}

	@Override
	public Map.Entry<K, V> pollFirstEntry() {
		// Removes the entry from the backing map itself, so the wrapper and any other holder of
		// that map both lose it.
		return backingMap.pollFirstEntry();
	}

	@Override
	public Map.Entry<K, V> pollLastEntry() {
		return backingMap.pollLastEntry();
	}

	@Override
	public ConcurrentNavigableMap<K, V> descendingMap() {
		return backingMap.descendingMap();
	}

	@Override
	public NavigableSet<K> navigableKeySet() {
		return backingMap.navigableKeySet();
	}

	@Override
	public NavigableSet<K> descendingKeySet() {
		return backingMap.descendingKeySet();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return backingMap.entrySet();
	}

	@Override
	public int size() {
		return backingMap.size();
	}

	@Override
	public boolean isEmpty() {
		return backingMap.isEmpty();
	}

	@Override
	public boolean containsKey(final Object key) {
		return backingMap.containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value) {
		return backingMap.containsValue(value);
	}

	@Override
	public V get(final Object key) {
		return backingMap.get(key);
	}

	@Override
	public V put(final K key, final V value) {
		return backingMap.put(key, value);
	}

	@Override
	public V remove(final Object key) {
		return backingMap.remove(key);
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> m) {
		backingMap.putAll(m);
	}

	@Override
	public void clear() {
		backingMap.clear();
	}

	@Override
	public Collection<V> values() {
		return backingMap.values();
	}

	@Override
	public int hashCode() {
		return backingMap.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		// Equality is decided entirely by the backing map's equals, with this wrapper's own
		// identity playing no part.
		return backingMap.equals(o);
	}
}
// class DelegatingNavigableMap
