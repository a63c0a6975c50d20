package com.dorsavo.map.view;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Base for concurrent sorted maps whose size, equality, hash and text form are all computed by
 * walking entrySet or keySet, so each costs time linear in the map size. Range views are
 * SubNavigableMap objects over this map.
 */
public abstract class AbstractConcurrentNavigableMap<K, V> implements ConcurrentNavigableMap<K, V> {
	/**
	 * Compares the specified object with this map for equality.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Map)) {
			return false;
		}
		try {
			if (!(o instanceof SortedMap)) {
				@SuppressWarnings("unchecked") final Map<K, V> m = (Map<K, V>) o;
				// A plain Map has no order, so equality is tested as entry containment in both
				// directions.
				return containsAllEntries(this, m) && containsAllEntries(m, this);
			}
			@SuppressWarnings("unchecked") final SortedMap<K, V> m = (SortedMap<K, V>) o;
			final Comparator<? super K> c = m.comparator();
			final Comparator<? super K> cc = comparator();
			// With different comparators the two iteration orders may differ, so the lockstep walk
			// below cannot be used and containment is checked both ways instead.
			if (cc == null ? c != null : !cc.equals(c)) {
				return containsAllEntries(this, m) && containsAllEntries(m, this);
			}
			// The same comparator means both maps iterate in the same key order, so entries can be
			// compared pairwise; a length mismatch shows up as one iterator running out first.
			final Iterator<Map.Entry<K, V>> i2 = m.entrySet().iterator();
			for (final Iterator<Map.Entry<K, V>> i = entrySet().iterator(); i.hasNext();) {
				final Map.Entry<K, V> e = i.next();
				Map.Entry<K, V> e2 = null;
				if (!i2.hasNext()) {
					return false;
				}
				e2 = i2.next();
				if (!e.equals(e2)) {
					return false;
				}
			}
			return !i2.hasNext();
		} catch (NullPointerException ignored) {
			return false;
		} catch (ClassCastException ignored) {
			return false;
		}
	}

	/**
	 * True when every entry of mb is also in ma. Contains on an entry set compares both key and
	 * value.
	 */
	private static <K, V> boolean containsAllEntries(final Map<K, V> ma, final Map<K, V> mb) {
		final Set<Map.Entry<K, V>> s = ma.entrySet();
		final Iterator<Map.Entry<K, V>> i = mb.entrySet().iterator();
		while (i.hasNext()) {
			if (!s.contains(i.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns <tt>true</tt> if this map maps one or more keys to the specified
	 * value. This operation requires time linear in the map size.
	 * 
	 * @param value
	 *            value whose presence in this map is to be tested
	 * @return <tt>true</tt> if this map maps one or more keys to the specified
	 *         value
	 * @throws NullPointerException
	 *             if the specified value is null
	 */
	@Override
	public boolean containsValue(final Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
		for (final Iterator<Map.Entry<K, V>> i = entrySet().iterator(); i.hasNext();) {
			final Map.Entry<K, V> e = i.next();
			final V v = e.getValue();
			if (value == null ? v == null : value.equals(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the hash code value for this map. The hash code of a map is
	 * defined to be the sum of the hash codes of each entry in the map's
	 * <tt>entrySet()</tt> view. This ensures that <tt>m1.equals(m2)</tt>
	 * implies that <tt>m1.hashCode()==m2.hashCode()</tt> for any two maps
	 * <tt>m1</tt> and <tt>m2</tt>, as required by the general contract of
	 * {@link Object#hashCode}.
	 * 
	 * @return the hash code value for this map
	 * @see Map.Entry#hashCode()
	 * @see Object#hashCode()
	 * @see Object#equals(Object)
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode() {
		int h = 0;
		for (final Iterator<Map.Entry<K, V>> i = entrySet().iterator(); i.hasNext();) {
			// Overflow wraps silently; since addition is order-independent, equal maps still give
			// equal sums.
			h += i.next().hashCode();
		}
		return h;
	}

	/**
	 * Returns a string representation of this map. The string representation
	 * consists of a list of key-value mappings in the order returned by the
	 * map's <tt>entrySet</tt> view's iterator, enclosed in braces (
	 * <tt>"{}"</tt>). Adjacent mappings are separated by the characters
	 * <tt>", "</tt> (comma and space). Each key-value mapping is rendered as
	 * the key followed by an equals sign (<tt>"="</tt>) followed by the
	 * associated value. Keys and values are converted to strings as by
	 * {@link String#valueOf(Object)}.
	 * 
	 * @return a string representation of this map
	 */
	@Override
	public String toString() {
		StringBuffer buf = null;
		for (final Iterator<Map.Entry<K, V>> i = entrySet().iterator(); i.hasNext();) {
			// The buffer is created on the first entry, so an empty map returns the literal "{}".
			if (buf == null) {
				buf = new StringBuffer().append('{');
			}
			final Map.Entry<K, V> e = i.next();
			// A length above 1 means something already follows the '{', so a separator is due.
			if (buf.length() > 1) {
				buf.append(',').append(' ');
			}
			final K key = e.getKey();
			final V value = e.getValue();
			// A map that contains itself is printed as a marker instead of recursing without end.
			buf.append(key == this ? "(this map)" : key);
			buf.append('=');
			buf.append(value == this ? "(this map)" : value);
		}
		return buf == null ? "{}" : buf.append('}').toString();
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(final K fromKey, final boolean fromInclusive, final K toKey, final boolean toInclusive) {
		return new SubNavigableMap<K, V>(this, fromKey, fromInclusive, toKey, toInclusive);
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(final K toKey, final boolean inclusive) {
		// A null bound means that side is open; headMap leaves the low side unbounded and tailMap
		// the high side.
		return new SubNavigableMap<K, V>(this, null, true, toKey, inclusive);
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(final K fromKey, final boolean inclusive) {
		return new SubNavigableMap<K, V>(this, fromKey, inclusive, null, false);
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(final K fromKey, final K toKey) {
		// The two-argument forms follow the SortedMap convention: low bound inclusive, high bound
		// exclusive.
		return subMap(fromKey, true, toKey, false);
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(final K toKey) {
		return headMap(toKey, false);
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(final K fromKey) {
		return tailMap(fromKey, true);
	}

	/**
	 * Returns the number of key-value mappings in this map. If this map
	 * contains more than <tt>Integer.MAX_VALUE</tt> elements, it returns
	 * <tt>Integer.MAX_VALUE</tt>.
	 * 
	 * @return the number of key-value mappings in this map
	 */
	@Override
	public int size() {
		// Counting into a long lets a map larger than Integer.MAX_VALUE be clamped rather than
		// wrapping negative.
		long n = 0L;
		for (final Iterator<K> i = keySet().iterator(); i.hasNext(); ++n) {
			final K lk = i.next();
		}
		return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
	}

	/**
	 * Returns <tt>true</tt> if this map contains no key-value mappings.
	 * 
	 * @return <tt>true</tt> if this map contains no key-value mappings
	 */
	@Override
	public boolean isEmpty() {
		// Only the first key is looked at, avoiding the full walk that size() makes.
		return !keySet().iterator().hasNext();
	}

	/**
	 * Copies all of the mappings from the specified map to this map (optional
	 * operation). The effect of this call is equivalent to that of calling
	 * {@link #put(Object,Object) put(k, v)} on this map once for each mapping
	 * from key <tt>k</tt> to value <tt>v</tt> in the specified map. The
	 * behavior of this operation is undefined if the specified map is modified
	 * while the operation is in progress.
	 * 
	 * @param map
	 *            mappings to be stored in this map
	 * @throws UnsupportedOperationException
	 *             if the <tt>put</tt> operation is not supported by this map
	 * @throws ClassCastException
	 *             if the class of a key or value in the specified map prevents
	 *             it from being stored in this map
	 * @throws NullPointerException
	 *             if the specified map is null, or if this map does not permit
	 *             null keys or values, and the specified map contains null keys
	 *             or values
	 * @throws IllegalArgumentException
	 *             if some property of a key or value in the specified map
	 *             prevents it from being stored in this map
	 */
	@Override
	public void putAll(final Map<? extends K, ? extends V> t) {
		for (final Iterator<? extends Map.Entry<? extends K, ? extends V>> i = t.entrySet().iterator(); i.hasNext();) {
			final Map.Entry<? extends K, ? extends V> e = i.next();
			put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Returns <tt>true</tt> if this map contains a mapping for the specified
	 * key.
	 * 
	 * @param key
	 *            key whose presence in this map is to be tested
	 * @return <tt>true</tt> if this map contains a mapping for the specified
	 *         key.
	 * @throws NullPointerException
	 *             if the specified key is null
	 */
	@Override
	public boolean containsKey(final Object key) {
		if (key == null) {
			throw new NullPointerException();
		}
		// Relies on the map never holding null values: a null from get means the key is absent.
		return get(key) != null;
	}

	/**
	 * Defaults describe an unbounded map; a null key here means no bound on that side.
	 */
	protected K getLowKey() {
		return null;
	}

	protected boolean isLowInclusive() {
		return false;
	}

	protected K getHighKey() {
		return null;
	}

	protected boolean isHighInclusive() {
		return false;
	}
}
// abstract class AbstractConcurrentNavigableMap
