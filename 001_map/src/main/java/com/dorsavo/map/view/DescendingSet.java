/*
 * Wraps a navigable set and presents it in reverse order by swapping each directional call for its
 * mirror on the forwarding superclass. The comparator is reversed once, in the constructor. Range
 * views swap their bounds, ask the superclass for the matching ascending range, and reverse that
 * range with descendingSet.
 */
package com.dorsavo.map.view;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;

public class DescendingSet<E> extends ForwardingNavigableSet<E> {

	private final Comparator<? super E> reversedComparator;

	public DescendingSet(NavigableSet<E> set) {
		super(set);
		// A null comparator becomes the reverse of natural ordering.
		this.reversedComparator = Collections.reverseOrder(set.comparator());
	}

	@Override
	public Comparator<? super E> comparator() {
		return reversedComparator;
	}

	@Override
	public int compare(final E f, final E s) {
		return reversedComparator.compare(f, s);
                 }

	@Override
	public Iterator<E> iterator() {
		return super.descendingIterator();
	}

	@Override
	public Iterator<E> descendingIterator() {
		return super.iterator();
	}

	@Override
	public NavigableSet<E> descendingSet() {
		// Returns the wrapped set itself, undoing the reversal.
		return getSet();
	}

	@Override
	public E first() {
		return super.last();
	}

	@Override
	public E last() {
		return super.first();
	}

	@Override
	public E higher(final E elem) {
		return super.lower(elem);
	}

	@Override
	public E lower(final E elem) {
		return super.higher(elem);
	}

	@Override
	public E floor(final E elem) {
		return super.ceiling(elem);
	}

	@Override
	public E ceiling(final E elem) {
		return super.floor(elem);
	}

	@Override
	public E pollFirst() {
		return super.pollLast();
	}

	@Override
	public E pollLast() {
		return super.pollFirst();
	}

	@Override
	public NavigableSet<E> subSet(final E fromElement, final boolean fromInclusive, final E toElement,
			final boolean toInclusive) {
		// Example: a descending subset from 9 down to 3 is the ascending subset 3 to 9, reversed.
		return super.subSet(toElement, toInclusive, fromElement, fromInclusive).descendingSet();
	}

	@Override
	public NavigableSet<E> headSet(final E toElement, final boolean inclusive) {
		// The head of the reversed set lies above toElement in the wrapped set, so it is taken
		// from the wrapped set's tail.
		return super.tailSet(toElement, inclusive).descendingSet();
	}

	@Override
	public NavigableSet<E> tailSet(final E fromElement, final boolean inclusive) {
		return super.headSet(fromElement, inclusive).descendingSet();
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
