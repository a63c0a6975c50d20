package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * A live view of the backing map's keys between lowKey and highKey; a null bound leaves that side
 * open. Every read and write goes to the backing map, with keys checked or results filtered
 * against the bounds.
 */
public class SubNavigableMap<K, V> extends AbstractViewCachingMap<K, V> implements Serializable {
	private static final long serialVersionUID = -5042742525568243978L;

	private final ConcurrentNavigableMap<K, V> backingMap;

	private final K lowKey;
	private final boolean lowInclusive;

	private final K highKey;
	private final boolean highInclusive;

	private final transient Comparator<? super K> keyComparator;
	private final transient KeyBoundsChecker<K, V> bounds;

	public SubNavigableMap(final ConcurrentNavigableMap<K, V> backingMap, final K fromKey, final boolean fromInclusive, final K toKey, final boolean toInclusive) {
		this.backingMap = backingMap;
		// Views never nest: subMap, headMap and tailMap on a view build the new range directly on
		// the same backing map.
		if (backingMap instanceof SubNavigableMap) {
			throw new RuntimeException();
		}
		this.lowKey = fromKey;
		this.lowInclusive = fromInclusive;
		this.highKey = toKey;
		this.highInclusive = toInclusive;
		this.keyComparator = backingMap.comparator();
		// The bounds checker is built once from the comparator; both are transient and are rebuilt
		// by readResolve.
		this.bounds = KeyBoundsChecker.create(fromKey, fromInclusive, toKey, toInclusive, comparator());
	}

	@Override
	public final Comparator<? super K> comparator() {
		return keyComparator;
	}

	@Override
	public K firstKey() {

		final K lowest = lowestKeyInRange();
		if (lowest == null) {
			throw new NoSuchElementException();
		}
		return lowest;
	}

	@Override
	public K lastKey() {
		final K highest = highestKeyInRange();
		if (highest == null) {
			throw new NoSuchElementException();
		}
		return highest;
	}

	private final K highestKeyInRange() {
		// With no high bound the last key of the backing map is taken; otherwise the nearest key
		// under the high bound. Anything below the low bound is then filtered out.
		K last = highKey == null ? backingMap.lastKey() : highInclusive ? floorKey(highKey) : lowerKey(highKey);
		if (lowKey != null) {
			last = bounds.filterLowerKey(last);
		}
		return last;
	}

	/**
	 * Returns the lowest key in this map's defined range, or null if no key is
	 * in this map's range.
	 */
	private final K lowestKeyInRange() {
		// Start at the low bound, using the ceiling when it is inclusive and the strictly higher
		// key when it is exclusive; the high-bound filter then drops a key past the range.
		K first = lowKey == null ? backingMap.firstKey()
				: lowInclusive ? backingMap.ceilingKey(lowKey) : backingMap.higherKey(lowKey);
		if (highKey != null) {
			first = bounds.filterUpperKey(first);
		}
		return first;
	}

	private static final <K> int compareKeys(final K key1, final K key2, final Comparator<K> comparator) {
		return comparator == null ? ((Comparable<K>) key1).compareTo(key2) : comparator.compare(key1, key2);
	}

	private final Map.Entry<K, V> highestEntryInRange() {
		Map.Entry<K, V> last = highKey == null ? backingMap.lastEntry() : highInclusive ? backingMap.floorEntry(highKey) : backingMap.lowerEntry(highKey);
		if (lowKey != null) {
			last = bounds.filterLowerEntry(last);
		}
		return last;
	}

	private final Map.Entry<K, V> lowestEntryInRange() {
		Map.Entry<K, V> first = lowKey == null ? backingMap.firstEntry()
				: lowInclusive ? backingMap.ceilingEntry(lowKey) : this.backingMap.higherEntry(lowKey);
		if (highKey != null) {
			first = bounds.filterUpperEntry(first);
		}
		return first;
	}

	/**
	 * Returns the first key in this map that is less than or equal to the
	 * specified key, or null if no such key.
	 */
	@Override
	public K floorKey(final K key) {
		K result = null;
		// A key not below the high bound is answered from the bound itself. For a range ending at
		// 20 exclusive, floorKey(25) searches lowerKey(20); the low-bound filter then drops a
		// result under the range.
		if (bounds.isBelowTo(key)) {
			result = backingMap.floorKey(key);
		} else {
			result = highInclusive ? backingMap.floorKey(highKey) : backingMap.lowerKey(highKey);
		}
		result = bounds.filterLowerKey(result);
		return result;
	}

	/**
	 * Returns the first entry in this map that is less than or equal to the
	 * specified key, or null if no such key.
	 */
	@Override
	public Map.Entry<K, V> floorEntry(final K key) {
		Map.Entry<K, V> result = null;
		if (bounds.isBelowTo(key)) {
			result = backingMap.floorEntry(key);
		} else {
			result = highInclusive ? backingMap.floorEntry(highKey) : backingMap.lowerEntry(highKey);
		}
		result = bounds.filterLowerEntry(result);
		return result;
	}

	/**
	 * Returns the first key in this map that is greater than or equal to the
	 * specified key, or null if no such key.
	 */
	@Override
	public K ceilingKey(final K key) {
		// Mirror of floorKey: a key not above the low bound is answered from the bound, and the
		// high-bound filter drops a result past the range.
		return bounds.filterUpperKey(bounds.isAboveFrom(key) ? backingMap.ceilingKey(key) : lowInclusive ? backingMap.ceilingKey(lowKey) : backingMap.higherKey(lowKey));
	}

	/**
	 * Returns the first entry in this map that is greater than or equal to the
	 * specified key, or null if no such key.
	 */
	@Override
	public Map.Entry<K, V> ceilingEntry(final K key) {
		return bounds.filterUpperEntry(bounds.isAboveFrom(key) ? backingMap.ceilingEntry(key) : lowInclusive ? backingMap.ceilingEntry(lowKey) : backingMap.higherEntry(lowKey));
	}

	/**
	 * Returns the first key in this map that is strictly less than the
	 * specified key, or null if no such key.
	 */
	@Override
	public K lowerKey(final K key) {
		// A key above the high bound is answered from the bound, so the result never lies past the
		// range.
		return bounds.filterLowerKey(!bounds.isAboveTo(key) ? backingMap.lowerKey(key) : highInclusive ? backingMap.floorKey(highKey) : backingMap.lowerKey(highKey));
	}

	/**
	 * Returns the first entry in this map that is strictly less than the
	 * specified key, or null if no such key.
	 */
	@Override
	public final Map.Entry<K, V> lowerEntry(final K key) {
		return bounds.filterLowerEntry(!bounds.isAboveTo(key) ? backingMap.lowerEntry(key) : highInclusive ? backingMap.floorEntry(highKey) : backingMap.lowerEntry(highKey));
	}

	/**
	 * Returns the first key in this map that is strictly greater than the
	 * specified key, or null if no such key.
	 */
	@Override
	public K higherKey(final K key) {
		// A key below the low bound yields the first key of the range.
		return bounds.filterUpperKey(!bounds.isBelowFrom(key) ? backingMap.higherKey(key) : lowInclusive ? backingMap.ceilingKey(lowKey) : backingMap.higherKey(lowKey));
	}

	/**
	 * Returns the first entry in this map that is strictly greater than the
	 * specified key, or null if no such key.
	 */
	@Override
	public Map.Entry<K, V> higherEntry(final K key) {
		return bounds.filterUpperEntry(!bounds.isBelowFrom(key) ? backingMap.higherEntry(key) : lowInclusive ? backingMap.ceilingEntry(lowKey) : backingMap.higherEntry(lowKey));
	}

	@Override
	public Map.Entry<K, V> firstEntry() {
		return lowestEntryInRange();
	}

	@Override
	public Map.Entry<K, V> lastEntry() {
		return highestEntryInRange();
	}

	/**
	 * Removes and returns a key-value mapping associated with the least key in
	 * this map, or <tt>null</tt> if the map is empty.
	 */
	@Override
	public Map.Entry<K, V> pollFirstEntry() {
		// Another thread may remove the found key before this remove does. A null from remove
		// means the key was already gone, so the lookup repeats until a removal succeeds or the
		// range is empty.
		for (;;) {
			Map.Entry<K, V> first = lowestEntryInRange();
			if (first == null) {
				return null;
			}
			final K k = first.getKey();
			final V v = backingMap.remove(k);
			if (v != null) {
				// An immutable copy is returned because the mapping no longer exists in the
				// backing map.
				return new AbstractMap.SimpleImmutableEntry<K, V>(k, v);
			}
		}
	}

	/**
	 * Removes and returns a key-value mapping associated with the greatest key
	 * in this map, or <tt>null</tt> if the map is empty.
	 */
	@Override
	public Map.Entry<K, V> pollLastEntry() {
		for (;;) {
			Map.Entry<K, V> last = highestEntryInRange();
			if (last == null) {
				return null;
			}
			final K k = last.getKey();
			final V v = backingMap.remove(k);
			if (v != null) {
				return new AbstractMap.SimpleImmutableEntry<K, V>(k, v);
			}
		}
	}

	/**
	 * Returns a view of the portion of this map whose keys range from
	 * fromKey to toKey. A null fromKey or toKey is replaced by this map's own
	 * low or high bound.
	 * 
	 * @param fromKey
	 *            low endpoint of the keys in the returned map
	 * @param fromInclusive
	 *            true if the low endpoint is to be included in the returned
	 *            view
	 * @param toKey
	 *            high endpoint of the keys in the returned map
	 * @param toInclusive
	 *            true if the high endpoint is to be included in the returned
	 *            view
	 * @return a view of the portion of this map whose keys range from fromKey
	 *         to toKey
	 */
	@Override
	public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
		// The requested range is checked against this view's range; a null end then takes this
		// view's own bound.
		bounds.checkRange(fromKey, fromInclusive, toKey, toInclusive);
		if (fromKey == null) {
			fromKey = lowKey;
			fromInclusive = lowInclusive;
		}
		if (toKey == null) {
			toKey = highKey;
			toInclusive = highInclusive;
		}
		// The new view is built on the backing map, not on this view.
		return backingMap.subMap(fromKey, fromInclusive, toKey, toInclusive);
	}

	/**
	 * Returns a view of the portion of this map whose keys range from this
	 * map's low bound to toKey.
	 * 
	 * @param toKey
	 *            high endpoint of the keys in the returned map
	 * @param inclusive
	 *            true if the high endpoint is to be included in the returned
	 *            view
	 * @return a view of the portion of this map whose keys range from this
	 *         map's low bound to toKey
	 */
	@Override
	public ConcurrentNavigableMap<K, V> headMap(final K toKey, final boolean inclusive) {
		bounds.checkRange(lowKey, lowInclusive, toKey, inclusive);
		return backingMap.subMap(lowKey, lowInclusive, toKey, inclusive);
	}

	/**
	 * Returns a view of the portion of this map whose keys range from fromKey
	 * to this map's high bound.
	 * 
	 * @param fromKey
	 *            low endpoint of the keys in the returned map
	 * @param inclusive
	 *            true if the low endpoint is to be included in the returned
	 *            view
	 * @return a view of the portion of this map whose keys range from fromKey
	 *         to this map's high bound
	 */
	@Override
	public ConcurrentNavigableMap<K, V> tailMap(final K fromKey, final boolean inclusive) {
		bounds.checkRange(fromKey, inclusive, highKey, highInclusive);
		return backingMap.subMap(fromKey, inclusive, highKey, highInclusive);
	}

	/**
	 * Checks the key against this map's range, then delegates to the backing
	 * map's putIfAbsent.
	 *
	 * @param key key with which the specified value is to be associated
	 * @param value value to be associated with the specified key
	 * @return the previous value associated with the specified key, or
	 *         <tt>null</tt> if there was no mapping for the key.
	 */
	@Override
	public V putIfAbsent(K key, V value) {
		bounds.checkKey(key);
		return backingMap.putIfAbsent(key, value);
	}

	/**
	 * Checks the key against this map's range, then replaces the entry for
	 * the key in the backing map only if currently mapped to oldValue.
	 *
	 * @param key key with which the specified value is associated
	 * @param oldValue value expected to be associated with the specified key
	 * @param newValue value to be associated with the specified key
	 * @return <tt>true</tt> if the value was replaced
	 */
	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		bounds.checkKey(key);
		return backingMap.replace(key, oldValue, newValue);
	}

	/**
	 * Checks the key against this map's range, then replaces the entry for
	 * the key in the backing map only if currently mapped to some value.
	 *
	 * @param key key with which the specified value is associated
	 * @param value value to be associated with the specified key
	 * @return the previous value associated with the specified key, or
	 *         <tt>null</tt> if there was no mapping for the key.
	 */
	@Override
	public V replace(K key, V value) {
		bounds.checkKey(key);
		return backingMap.replace(key, value);
	}

	private static final <K> int compareNullable(final K oa, final K ob, final Comparator<K> comparator) {
		// Null ordering: null sorts after every non-null key, and two nulls compare equal.
		return oa == null ? ob == null ? 0 : 1 : ob == null ? -1 : compareKeys(oa, ob, comparator);
	}

	@Override
	public boolean isEmpty() {
		return lowestEntryInRange() == null;
	}

	@Override
	public boolean containsKey(final Object key) {
		// The range test comes first, so out-of-range keys never reach the backing map.
		return bounds.isInRange(key) && backingMap.containsKey(key);
	}

	/**
	 * Returns the value mapped to the key in the backing map, or null if the
	 * key is outside this map's range.
	 */
	@Override
	public V get(final Object key) {
		if (key == null) {
			throw new NullPointerException();
		}
		// Outside the range the answer is null, as if the key were absent, whereas put passes the
		// key through checkKey first.
		if (!bounds.isInRange(key)) {
			return null;
		}
		return backingMap.get(key);
	}

	@Override
	public V put(final K key, final V value) {
		bounds.checkKey(key);
		return backingMap.put(key, value);
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> m) {
		// Each entry goes through put, so every key is checked against the range.
		for (final Iterator<? extends Map.Entry<? extends K, ? extends V>> i = m.entrySet().iterator(); i.hasNext();) {
			final Map.Entry<? extends K, ? extends V> e = i.next();
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V remove(final Object key) {
		// An out-of-range key is treated as absent, and nothing is removed.
		return bounds.isInRange(key) ? backingMap.remove(key) : null;
	}

	@Override
	public boolean remove(final Object key, final Object value) {
		return bounds.isInRange(key) ? backingMap.remove(key, value) : false;
	}

	/**
	 * keyComparator and bounds are transient and so are null after deserialization. Rebuilding
	 * through the constructor restores them and repeats the nesting check.
	 */
	private Object readResolve() {
		return new SubNavigableMap(this.backingMap, this.lowKey, this.lowInclusive, this.highKey, this.highInclusive);
	}

	/**
	 * Removes all mappings in this map's range from the backing map.
	 */
	@Override
	public void clear() {
		// With both sides open the view covers the whole backing map, which is cleared at once.
		if (lowKey == null && highKey == null) {
			backingMap.clear();
		} else {
			// Walk the keys upward from the low bound, removing each until past the high bound.
			K k = lowKey == null ? (backingMap.isEmpty() ? null : backingMap.firstKey()) : lowInclusive ? backingMap.ceilingKey(lowKey) : backingMap.higherKey(lowKey);
			// higherKey(k) still works after k is removed, since it searches by key value. The
			// walk stops at the first key past the high bound; for a bound of 20 exclusive, it
			// stops at key 20.
			for (; k != null; k = backingMap.higherKey(k)) {
				if (highKey != null) {
					if (highInclusive) {
						if (compareKeys(k, highKey, keyComparator) > 0) {
							return;
						}
					} else {
						if (compareKeys(k, highKey, keyComparator) >= 0) {
							return;
						}
					}
				}
				backingMap.remove(k);
			}
		}
	}
}
// class SubNavigableMap
