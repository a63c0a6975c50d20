/*
 * Exposes the mappings of a ConcurrentNavigableMap as a navigable set of entries ordered by key
 * alone. Reads, adds and removals become calls on the map, and navigation passes the entry's key
 * to the map's matching key-navigation call. The untyped NavigableSet methods at the end cast
 * their arguments to Entry and call the typed ...Entry methods. A subclass that overrides those
 * methods, as the descending entry set does, therefore changes the untyped behaviour too. Range
 * views wrap a sub, head or tail map of the same backing map.
 */
package com.dorsavo.map.view;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * This Entry Set acts as a NavigableSet of Entries of an DorsaVo ConcurrentNavigableMap.
 *
 * Insertion and deletion of Entries from the DB is synchronous with setting and Removing Entries in the Set.
 */
public class EntrySet<K, V> extends AbstractNavigableSet {

	/**
	 * Backing map; it is protected so the descending subclass can build its range views from it.
	 */
	protected ConcurrentNavigableMap<K, V> map;
	private ConcurrentNavigableMap<K, V> alternateMap;
	/**
	 * Lazily created descending view, reused on later calls.
	 */
	private NavigableSet<Entry<K, V>> descendingView;
	private final Comparator<Entry<K, V>> comparator;

	public EntrySet(final ConcurrentNavigableMap<K, V> map) {
		this.map = map;
		comparator = new EntryComparator();
	}

	private final class EntryComparator implements Comparator {
		/**
		 * Captured once at construction; null means keys are compared by natural ordering.
		 */
		private final Comparator<? super K> keyComparator = map.comparator();

		EntryComparator() {
		}

		public int compareEntries(final Entry<K, V> first, final Entry<K, V> second) {
			final K firstKey = first.getKey();
			final K secondKey = second.getKey();
			// Values are ignored, so two entries with equal keys compare as 0 even when their
			// values differ.
			return keyComparator == null ? ((Comparable<K>) firstKey).compareTo(secondKey) : keyComparator.compare(
					firstKey, secondKey);
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			return compareEntries((Entry<K, V>) o1, (Entry<K, V>) o2);
		}
	}

	public int compareEntries(final Entry<K, V> first, final Entry<K, V> second) {
		return comparator.compare(first, second);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public void clear() {
		map.clear();
	}

	public boolean putEntry(final Entry<K, V> entry) {
		Object oldValue;
		final V value = entry.getValue();
		oldValue = map.put(entry.getKey(), value);
		// Reference comparison: true when the previous value is absent or is a different object
		// from the new one, false when that same object was already stored.
		return oldValue != value;
	}

	@Override
	public boolean addAll(final Collection c) {
		boolean mod = false;
		for (final Iterator e = c.iterator(); e.hasNext();)
			mod |= putEntry((Entry<K, V>) e.next());
		return mod;
	}

	@Override
	public boolean contains(final Object o) {
		if (!(o instanceof Entry))
			return false;
		final Entry entry = (Entry) o;
		final Object oldValue = map.get(entry.getKey());
		// A missing key yields null and so false; otherwise the stored value must equal the
		// entry's value.
		return ((oldValue != null) && oldValue.equals(entry.getValue()));
	}

	@Override
	public boolean remove(final Object o) {
		if (!(o instanceof Entry))
			return false;
		final Entry<K, V> entry = (Entry<K, V>) o;
		// Removes the mapping only when the key is currently mapped to an equal value.
		return map.remove(entry.getKey(), entry.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Comparator<Entry<K, V>> comparator() {
		return comparator;
	}

	public Entry<K, V> firstEntry() {
		return map.firstEntry();
	}

	public Entry<K, V> lastEntry() {
		return map.lastEntry();
	}

	public Entry<K, V> lowerEntry(final Entry<K, V> entry) {
		return map.lowerEntry(entry.getKey());
	}

	public Entry<K, V> floorEntry(final Entry<K, V> entry) {
		return map.floorEntry(entry.getKey());
	}

	public Entry<K, V> ceilingEntry(final Entry<K, V> entry) {
		return map.ceilingEntry(entry.getKey());
	}

	public Entry<K, V> higherEntry(final Entry<K, V> entry) {
		return map.higherEntry(entry.getKey());
	}

	public Entry<K, V> pollFirstEntry() {
		return map.pollFirstEntry();
	}

	public Entry<K, V> pollLastEntry() {
		return map.pollLastEntry();
	}

	public NavigableSet<Entry<K, V>> subSetView(final Entry<K, V> fromElement, final boolean fromInclusive,
			final Entry<K, V> toElement, final boolean toInclusive) {
		// Only the entries' keys define the range; their values are ignored.
		return new EntrySet<K, V>(map.subMap(fromElement.getKey(), fromInclusive, toElement.getKey(), toInclusive));
	}

	public NavigableSet<Entry<K, V>> headSetView(final Entry<K, V> toElement, final boolean inclusive) {
		return new EntrySet<K, V>(map.headMap(toElement.getKey(), inclusive));
	}

	public NavigableSet<Entry<K, V>> tailSetView(final Entry<K, V> fromElement, final boolean inclusive) {
		return new EntrySet<K, V>(map.tailMap(fromElement.getKey(), inclusive));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NavigableSet<Entry<K, V>> descendingSet() {
		// The field is read into a local once; on first use the map's descending map is wrapped
		// and cached for later calls.
		NavigableSet<Entry<K, V>> dv = descendingView;

		if (dv != null)
			return dv;
		else
			descendingView = dv = new EntrySet<K, V>(map.descendingMap());
		return dv;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(final Object o1, final Object o2) {
		return compareEntries((Entry<K, V>) o1, (Entry<K, V>) o2);
	}

	// ****** Delegators

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NavigableSet tailSet(final Object fromElement, final boolean inclusive) {
		return tailSetView((Entry<K, V>) fromElement, inclusive);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NavigableSet headSet(final Object toElement, final boolean inclusive) {
		return headSetView((Entry<K, V>) toElement, inclusive);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NavigableSet subSet(final Object fromElement, final boolean fromInclusive, final Object toElement,
			final boolean toInclusive) {
		return subSetView((Entry<K, V>) fromElement, fromInclusive, (Entry<K, V>) toElement, toInclusive);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public Object pollLast() {
		return pollLastEntry();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object pollFirst() {
		return pollFirstEntry();
	}

	@Override
	public Object higher(final Object e) {
		return higherEntry((Entry<K, V>) e);
	}

	@Override
	public Object ceiling(final Object e) {
		return ceilingEntry((Entry<K, V>) e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object floor(final Object e) {
		return floorEntry((Entry<K, V>) e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object lower(final Object e) {
		return lowerEntry((Entry<K, V>) e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object last() {
		return lastEntry();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object first() {
		return firstEntry();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(final Object e) {
		// Same as putEntry, so adding an entry whose key already exists replaces that key's value.
		return putEntry((Entry<K, V>) e);
	}
}
