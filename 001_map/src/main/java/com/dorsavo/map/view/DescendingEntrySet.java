/*
 * Presents the entries of an ascending ConcurrentNavigableMap in reverse key order. It keeps the
 * inherited entry-set behaviour and swaps every directional call for its mirror: first with last,
 * lower with higher, floor with ceiling, pollFirst with pollLast. Range views swap their from and
 * to bounds before asking the backing map for a sub, head or tail map, then wrap the result in a
 * new descending set. Adds and removals still go straight to the backing map.
 */
package com.dorsavo.map.view;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

public class DescendingEntrySet<K, V> extends EntrySet {
	/**
	 * Reverse of the inherited key-only entry comparator, so the entry with the higher key sorts
	 * first.
	 */
	Comparator<Entry<K, V>> entryComparator;

	@SuppressWarnings("unchecked")
	DescendingEntrySet(final ConcurrentNavigableMap map) {
		super(map);
		entryComparator = Collections.reverseOrder(super.comparator());
	}

	@Override
	public Comparator<Entry<K, V>> comparator() {
		return entryComparator;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareEntries(final Entry first, final Entry second) {
		return entryComparator.compare(first, second);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Entry lowerEntry(final Entry entry) {
		return super.higherEntry(entry);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Entry floorEntry(final Entry entry) {
		return super.ceilingEntry(entry);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Entry ceilingEntry(final Entry entry) {
		return super.floorEntry(entry);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Entry higherEntry(final Entry entry) {
		return super.lowerEntry(entry);
	}

	/*
	 * Uses the same map to implement the subset, so the range changes appropriately
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NavigableSet subSetView(final Entry fromEntry, final boolean fromInclusive, final Entry toEntry,
			final boolean toInclusive) {
		// Bounds are swapped because a descending range from 9 down to 3 is the backing range 3 up
		// to 9; each inclusive flag travels with its key.
		return new DescendingEntrySet<K, V>(map.subMap(toEntry.getKey(), toInclusive, fromEntry.getKey(), fromInclusive));
	}

	/*
	 * Uses the same map to implement the subset, so the range changes appropriately
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NavigableSet headSetView(final Entry entry, final boolean inclusive) {
		// The head of a descending view holds the keys above the given one, so it comes from the
		// backing tail map.
		return new DescendingEntrySet<K, V>(map.tailMap(entry.getKey(), inclusive));
	}

	/*
	 * Uses the same map to implement the subset, so the range changes appropriately
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NavigableSet tailSetView(final Entry entry, final boolean inclusive) {
		return new DescendingEntrySet<K, V>(map.headMap(entry.getKey(), inclusive));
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

	@SuppressWarnings("unchecked")
	@Override
	public NavigableSet<Entry<K, V>> descendingSet() {
		// Undoes the reversal by wrapping the same backing map in a plain ascending entry set; a
		// new set is made on each call.
		return new EntrySet<K, V>(map);
	}

	@Override
	public Iterator<Entry<K, V>> iterator() {
		return new AscendingIterator<Entry<K, V>>(this);
	}

	@Override
	public Iterator<Entry<K, V>> descendingIterator() {
		// Built over this view, whose last() resolves to the backing map's first entry, so this
		// walks keys in ascending order.
		return new DescendingIterator<Entry<K, V>>(this);
	}

}
