/*
 * Shows the elements of a wrapped NavigableSet that lie between its bounds as a live NavigableSet,
 * with changes passed through to the wrapped set. A KeyBoundsChecker made from the bounds does the
 * range tests: each navigation method asks it whether the probe lies inside, takes the wrapped
 * set's answer either for the probe or at the nearer bound, and passes that through the checker's
 * filter for the other bound. first, last, pollFirst, pollLast and clear start from private
 * helpers that find the lowest and highest element in range. Iteration, isEmpty and size run on
 * first() and higher() through AscendingIterator.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;

/**
 * A view of the elements of an underlying NavigableSet that lie between an
 * optional lower and upper bound. A null bound means unbounded on that side.
 */
public class SubNavigableSet<E> extends ForwardingNavigableSet<E> implements Serializable {
    private static final long serialVersionUID = -608724275885839579L;
    private transient DescendingSet<E> descendingCache;
    private final E lowerBound;
    private final boolean lowerInclusive;
    private final E upperBound;
    private final boolean upperInclusive;
    private final transient Comparator<? super E> rangeComparator;
    private final transient KeyBoundsChecker<E, Object> boundsChecker;

    public SubNavigableSet(final E lowerBound, final boolean lowerInclusive, final E upperBound, final boolean upperInclusive, final NavigableSet<E> set) {
        super(set);
        this.lowerBound = lowerBound;
        this.lowerInclusive = lowerInclusive;
        this.upperBound = upperBound;
        this.upperInclusive = upperInclusive;
        this.rangeComparator = set.comparator();
        // comparator() returns rangeComparator, so that field must be assigned on the line above
        // first; otherwise the checker would be built with null.
        this.boundsChecker = KeyBoundsChecker.create(lowerBound, lowerInclusive, upperBound, upperInclusive, comparator());
    }

    @Override
    public final Comparator<? super E> comparator() {
        return this.rangeComparator;
    }

    @Override
    public E first() {
        final E e = lowestInRange();
        // An empty range throws here, as SortedSet.first requires.
        if (e == null) throw new NoSuchElementException();
        return e;
    }

    @Override
    public E last() {
        final E e = highestInRange();
        if (e == null) throw new NoSuchElementException();
        return e;
    }

    // the highest element within the range, or null if there is none
    private final E highestInRange() {
        E candidate;
        // With no upper bound, the wrapped set's last element, if it has one.
        if (upperBound == null) candidate = getSet().isEmpty() ? null : getSet().last();
        else {
            // Uses this set's own floor or lower, so the candidate has already passed the range
            // filters once.
            if (upperInclusive) candidate = floor(upperBound);
            else candidate = lower(upperBound);
        }
        return lowerBound == null ? candidate : boundsChecker.filterLowerKey(candidate);
    }

    // the lowest element within the range, or null if there is none
    private final E lowestInRange() {
        E candidate;
        // With no lower bound, the wrapped set's first element, if it has one.
        if (lowerBound == null) candidate = getSet().isEmpty() ? null : getSet().first();
        else if (lowerInclusive) candidate = getSet().ceiling(lowerBound);
        else candidate = getSet().higher(lowerBound);
        // The upper filter turns a candidate past the end into null: with a ToRangeChecker to 4
        // exclusive, candidate 5 gives null, so the range counts as empty.
        return upperBound == null ? candidate : boundsChecker.filterUpperKey(candidate);
    }

    @Override
    public final int compare(final E key1, final E key2) {
        return rangeComparator == null ?
                ((Comparable<E>) key1).compareTo(key2) :
                rangeComparator.compare(key1, key2);
    }

    @Override
    public E
        floor(final E e) {
        // A probe below the upper bound uses the wrapped floor of the probe; otherwise the highest
        // element at or under the bound is taken, and the lower filter then drops a result below
        // the range. With upper 7 inclusive over {2, 6, 9}, floor(10) gives floor(7) = 6.
        return boundsChecker.filterLowerKey(
                boundsChecker.isBelowTo(e)
                    ? getSet().floor(e)
                    : upperInclusive ? getSet().floor(upperBound) : getSet().lower(upperBound));
    }

    @Override
    public E
        ceiling(final E e) {
        // Mirror of floor: with lower bound 3 exclusive over {3, 4}, ceiling(1) gives higher(3) =
        // 4.
        return boundsChecker.filterUpperKey(
                boundsChecker.isAboveFrom(e)
                    ? getSet().ceiling(e)
                    : lowerInclusive ? getSet().ceiling(lowerBound) : getSet().higher(lowerBound));
    }

    @Override
    public E
        lower(final E e) {
        // A probe not past the upper bound uses the wrapped lower; past it, the bound is used: to
        // 7 exclusive over {5, 7, 8}, lower(9) gives lower(7) = 5.
        return boundsChecker.filterLowerKey(
                !boundsChecker.isAboveTo(e)
                    ? getSet().lower(e)
                    : upperInclusive ? getSet().floor(upperBound) : getSet().lower(upperBound));
    }

    @Override
    public E
        higher(final E e) {
        return boundsChecker.filterUpperKey(
                !boundsChecker.isBelowFrom(e)
                    ? getSet().higher(e)
                    : lowerInclusive ? getSet().ceiling(lowerBound) : getSet().higher(lowerBound));
    }

    @Override
    public NavigableSet<E> descendingSet() {
        DescendingSet<E> ds;
        if (descendingCache != null) ds = descendingCache;
        else {
            ds = new DescendingSet<E>(this);
            descendingCache = ds;
        }
        return ds;
    }

    @Override
    public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive) {
        // a null element falls back to this set's own bound
        boundsChecker.checkRange(fromElement, fromInclusive, toElement, toInclusive);
        if (fromElement == null) {
            fromElement = lowerBound;
            fromInclusive = lowerInclusive;
        }
        if (toElement == null) {
            toElement = upperBound;
            toInclusive = upperInclusive;
        }
        // The result is a plain view of the wrapped set with the merged bounds, no longer a
        // SubNavigableSet: for a set [3, 9), subSet(null, false, 5, true) becomes subSet(3, true,
        // 5, true) on the wrapped set.
        return getSet().subSet(fromElement, fromInclusive, toElement, toInclusive);
    }

    @Override
    public NavigableSet<E> headSet(E toElement, boolean toInclusive) {
        // Only the upper end is checked; the lower end always comes from this set's bounds.
        boundsChecker.checkRange(null, true, toElement, toInclusive);
        if (toElement == null) {
            toElement = upperBound;
            toInclusive = upperInclusive;
        }
        return getSet().subSet(lowerBound, lowerInclusive, toElement, toInclusive);
    }

    @Override
    public NavigableSet<E> tailSet(E fromElement, boolean fromInclusive) {
        // Mirror of headSet: the upper end always comes from this set.
        boundsChecker.checkRange(fromElement, fromInclusive, null, false);
        if (fromElement == null) {
            fromElement = lowerBound;
            fromInclusive = lowerInclusive;
        }
        return getSet().subSet(fromElement, fromInclusive, upperBound, upperInclusive);
    }

    @Override
    public int
        size() {
        long n = 0;
        for (final E e : this)
            n++;
        // Counts by walking the iterator, one higher() call per element, so the cost grows with
        // the range; the long count is capped at Integer.MAX_VALUE.
        return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
    }

    private final int compareNullSafe(final E k1, final E k2) {
        return k1 == null ?
                k2 == null ? 0 : 1 :
                k2 == null ? -1 : rangeComparator == null ?
                        ((Comparable<E>) k1).compareTo(k2) :
                        rangeComparator.compare(k1, k2);
    }

    @Override
    public boolean
        isEmpty() {
        // The first hasNext asks first(), whose NoSuchElementException the iterator turns into
        // false.
        return !iterator().hasNext();
    }

    @Override
    public boolean
        contains(final Object key) {
        // Keys outside the range return false without reaching the wrapped set.
        return boundsChecker.isInRange(key) && super.contains(key);
    }

    @Override
    public boolean
        add(final E e) {
        boundsChecker.checkKey(e);
        return super.add(e);
    }

    @Override
    public boolean
        remove(final Object key) {
        boundsChecker.checkKey(key);
        return super.remove(key);
    }

    @Override
    public Iterator<E> iterator() {
        return new AscendingIterator<>(this);
    }

    @Override
    public Iterator<E> descendingIterator() {
        // Ascending over the descending view, so elements come highest first.
        return new AscendingIterator<>(descendingSet());
    }

    @Override
    public E pollFirst() {
        while (true) {
            final E e = lowestInRange();
            if (e == null) return null;
            // remove returns false if the element vanished between lookup and removal, for
            // instance through another thread, and the loop then looks for the lowest again.
            if (getSet().remove(e)) return e;
        }
    }

    @Override
    public E pollLast() {
        while (true) {
            final E e = highestInRange();
            if (e == null) return null;
            if (getSet().remove(e)) return e;
        }
    }

    private static final <E> int compareWith(final E e1, final E e2, final Comparator<E> comparator) {
        return comparator == null ? ((Comparable<E>) e1).compareTo(e2) : comparator.compare(e1, e2);
    }

    @Override
    public void clear() {
        final NavigableSet<E> set = getSet();
        if (lowerBound == null && upperBound == null) set.clear();
        else {
            E cursor = lowestInRange();
            while (true) {
                if (cursor == null) return;
                // Stops once the cursor passes the upper bound: beyond it when inclusive, at or
                // beyond it when exclusive; to 7 exclusive, cursor 7 stops.
                if (upperBound != null && (upperInclusive ? compareWith(cursor, upperBound, rangeComparator) > 0 : compareWith(cursor, upperBound, rangeComparator) >= 0)) return;
                set.remove(cursor);
                // higher works from the just-removed element, since NavigableSet.higher needs only
                // the ordering, not membership.
                cursor = set.higher(cursor);
            }
        }
    }

    private Object readResolve() {
        // Rebuilding through the constructor restores the transient comparator and bounds checker,
        // which are not serialized.
        return new SubNavigableSet<>(lowerBound, lowerInclusive, upperBound, upperInclusive, getSet());
    }

}
