/*
 * Presents the keys of a ConcurrentNavigableMap in descending order. Iteration, navigation and
 * polling are answered by the opposite-direction call on the backing key set or the superclass.
 * Range views swap their bounds on the backing map and return that range's descending key set.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

public class DescendingKeySet<K, V> extends ConcurrentKeySet<K, V> implements Serializable {

	private static final long serialVersionUID = -260537081187278397L;

	public DescendingKeySet(final ConcurrentNavigableMap<K, V> subMap) {
		super(subMap);
	}

	@Override
	public Comparator<? super K> comparator() {
		// Built anew on each call; a map with no comparator gives the reverse of natural ordering.
		return Collections.reverseOrder(super.getMap().comparator());
	}

	@Override
	public Iterator<K> iterator() {
		return super.getMap().keySet().descendingIterator();
	}

	@Override
	public Iterator<K> descendingIterator() {
		return super.getMap().keySet().iterator();
	}

	@Override
	public NavigableSet<K> descendingSet() {
		// Returns the backing map's own ascending key set, undoing the reversal.
		return super.getMap().keySet();
	}

	@Override
	public NavigableSet<K> subSet(final K fromElement, final boolean fromInclusive, final K toElement,
			final boolean toInclusive) {
		// Bounds are swapped: keys from 9 down to 3 are the backing submap 3 to 9, read in
		// reverse.
		return super.getMap().subMap(toElement, toInclusive, fromElement, fromInclusive).descendingKeySet();
	}

	@Override
	public NavigableSet<K> headSet(final K toElement, final boolean inclusive) {
		// The descending head holds the keys above toElement, so it comes from the backing tail
		// map.
		return super.getMap().tailMap(toElement, inclusive).descendingKeySet();
	}

	@Override
	public NavigableSet<K> tailSet(final K fromElement, final boolean inclusive) {
		return super.getMap().headMap(fromElement, inclusive).descendingKeySet();
	}

	@Override
	public K lower(final K e) {
		return super.higher(e);
	}

	@Override
	public K floor(final K e) {
		return super.ceiling(e);
	}

	@Override
	public K ceiling(final K e) {
		return super.floor(e);
	}

	@Override
	public K higher(final K e) {
		return super.lower(e);
	}

	@Override
	public K first() {
		return super.last();
	}

	@Override
	public K last() {
		return super.first();
	}

	@Override
	public K pollFirst() {
		return super.pollLast();
	}

	@Override
	public K pollLast() {
		return super.pollFirst();
	}

}
