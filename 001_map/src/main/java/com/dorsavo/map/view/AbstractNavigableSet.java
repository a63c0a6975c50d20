package com.dorsavo.map.view;

import com.dorsavo.map.air.AirConcurrentSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Base for sorted sets whose bulk operations, equality, hash and text form are built on
 * iterator(), contains and remove.
 */
public abstract class AbstractNavigableSet<E> implements NavigableSet<E> {
	private transient AirConcurrentSet<E> backingSet;

	/**
	 * With no comparator, elements must implement Comparable; otherwise the cast throws
	 * ClassCastException.
	 */
	int compare(final E oa, final E ob) {
		return comparator() == null ? ((Comparable) oa).compareTo(ob) : comparator().compare(oa, ob);
	}

	/**
	 * Returns an array containing all of the elements in this collection. If
	 * this collection makes any guarantees as to what order its elements are
	 * returned by its iterator, this method must return the elements in the
	 * same order.
	 * <p>
	 * 
	 * The returned array will be "safe" in that no references to it are
	 * maintained by this collection. (In other words, this method must allocate
	 * a new array even if this collection is backed by an array). The caller is
	 * thus free to modify the returned array.
	 * <p>
	 * 
	 * @return an array containing all of the elements in this collection
	 */
	@Override
	public Object[] toArray() {
		// Elements are gathered in one pass and the array is sized from that pass, so a concurrent
		// change cannot leave the array short or over-long.
		final List list = new ArrayList();
		for (final E e : this) {
			list.add(e);
		}
		return list.toArray();
	}

	/**
	 * Returns an array containing all of the elements in this collection; the
	 * runtime type of the returned array is that of the specified array. If the
	 * collection fits in the specified array, it is returned therein.
	 * Otherwise, a new array is allocated with the runtime type of the
	 * specified array and the size of this collection.
	 * <p>
	 * 
	 * If this collection fits in the specified array with room to spare (i.e.,
	 * the array has more elements than this collection), the element in the
	 * array immediately following the end of the collection is set to null.
	 * This is useful in determining the length of this collection <i>only</i>
	 * if the caller knows that this collection does not contain any null
	 * elements.)
	 * <p>
	 * 
	 * If this collection makes any guarantees as to what order its elements are
	 * returned by its iterator, this method must return the elements in the
	 * same order.
	 * 
	 * @param a
	 *            the array into which the elements of the collection are to be
	 *            stored, if it is big enough; otherwise, a new array of the
	 *            same runtime type is allocated for this purpose.
	 * 
	 * @return an array containing the elements of this collection
	 * 
	 * @throws ArrayStoreException
	 *             if the runtime type of the specified array is not a supertype
	 *             of the runtime type of every element in this set
	 */
	@Override
	public <T> T[] toArray(final T[] p_a) {
		final List list = new ArrayList();
		for (final E e : this) {
			list.add(e);
		}
		// As with ArrayList.toArray: if p_a is large enough it is filled and returned, with the
		// slot after the last element set to null; otherwise a new array of the same runtime type
		// is made.
		return (T[]) list.toArray(p_a);
	}

	@Override
	public Iterator<E> iterator() {
		return new AscendingIterator<E>(this);
	}

	@Override
	public Iterator<E> descendingIterator() {
		return new DescendingIterator<E>(this);
	}

	@Override
	public NavigableSet<E> descendingSet() {
		return new DescendingSet<E>(this);
	}

	@Override
	public boolean retainAll(final Collection<?> p_coll) {
		boolean modified = false;
		// Removal goes through the iterator, so the iterator must support remove.
		for (final Iterator<E> i = iterator(); i.hasNext();) {
			if (!p_coll.contains(i.next())) {
				i.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean removeAll(final Collection<?> p_coll) {
		boolean result = false;
		for (final Iterator<?> i = p_coll.iterator(); i.hasNext();) {
			// The non-short-circuit or makes every element of p_coll get removed, even after the
			// first success.
			result |= remove(i.next());
		}
		return result;
	}

	@Override
	public boolean containsAll(final Collection<?> p_coll) {
		for (final Iterator<?> i = p_coll.iterator(); i.hasNext();) {
			if (!contains(i.next())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public NavigableSet<E> subSet(final E fromElement, final E toElement) {
		return subSet(fromElement, true, toElement, false);
	}

	@Override
	public NavigableSet<E> headSet(final E toElement) {
		return headSet(toElement, false);
	}

	@Override
	public NavigableSet<E> tailSet(final E fromElement) {
		return tailSet(fromElement, true);
	}

	/**
	 * Compares the specified object with this set for equality.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		try {
			// An unordered Set is equal when each set contains all elements of the other.
			if (!(o instanceof SortedSet)) {
				if (!(o instanceof Set)) {
					return false;
				}
				final Set<Object> s = (Set<Object>) o;
				return containsAll(s) && s.containsAll(this);
			}
			SortedSet<E> m = (SortedSet<E>) o;
			Comparator<? super E> c = m.comparator();
			Comparator<? super E> cc = comparator();
			// Different comparators may order the elements differently, so the pairwise walk is
			// replaced by mutual containment.
			if (cc == null ? c != null : !cc.equals(c)) {
				return containsAll(m) && m.containsAll(this);
			}
			Iterator<?> i2 = m.iterator();
			for (Iterator<E> i = iterator(); i.hasNext();) {
				Object e = i.next();
				if (!i2.hasNext()) {
					return false;
				}
				Object e2 = i2.next();
				if (e == null ? e2 == null : e.equals(e2)) {
					continue;
				}
				return false;
			}
			return !i2.hasNext();
		} catch (ClassCastException ignored) {
			return false;
		} catch (NullPointerException ignored) {
			return false;
		}
	}

	/**
	 * Returns the hash code value for this set: the sum of the hash codes of
	 * its elements.
	 * 
	 * @return the hash code value for this set
	 */
	@Override
	public int hashCode() {
		int sum = 0;
		for (final E e : this) {
			// Assumes no null elements; a null would throw NullPointerException here. Overflow
			// wraps, which still keeps the sums of equal sets equal.
			sum += e.hashCode();
		}
		return sum;
	}

	/**
	 * Returns a string representation of this set: its elements in iteration
	 * order, separated by <tt>", "</tt> and enclosed in brackets
	 * (<tt>"[]"</tt>).
	 * 
	 * @return a string representation of this set
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (final E e : this) {
			// A length above 1 means an element already follows the '[', so a separator is due.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			if (e == this) {
				sb.append("(this collection)");
			} else {
				sb.append(e);
			}
		}
		sb.append(']');
		return sb.toString();
	}
}
// class AbstractNavigableSet
