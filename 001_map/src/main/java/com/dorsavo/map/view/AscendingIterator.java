package com.dorsavo.map.view;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;

/**
 * A forward iterator over a NavigableSet. It starts at first() and steps
 * with higher(item) until no higher element remains.
 *
 * @param <E> the element type for this iterator
 */
public class
   AscendingIterator<E>
implements Iterator<E> {

    NavigableSet<E> set;
    /**
     * ready means current holds an element fetched by hasNext() that next() has not yet returned.
     */
    boolean ready, exhausted;
    boolean atStart = true;
    E current, lastRemoved, lastReturned;

    /**
    * A forward iterator over a NavigableSet
    * @param set a NavigableSet containing the elements to be iterated over
    */
    public
      AscendingIterator(
        final NavigableSet<E> set)
    {
        this.set = set;
    }

    @Override
    public boolean
        hasNext() {
        // Repeated hasNext() calls must not advance, so a fetched element is kept until next()
        // takes it.
        if (ready) return true;
        if (exhausted) return false;

        if (atStart) {
            // first() throws on an empty set; that case and a null result both end the iteration.
            try {
                current = fetchFirst();
            }
            catch (final NoSuchElementException ex) {
                exhausted = true;
                return false;
            }
            if (current == null) {
                exhausted = true;
                return false;
            }
            ready = true;
            atStart = false;
            return true;
        }

        // Steps from the last returned element, so an element removed meanwhile does not break the
        // walk.
        final E next = fetchHigher(current);
        if (next != null) {
            ready = true;
            current = next;
            return true;
        }

        exhausted = true;
        return false;
    }

    @Override
    public E
        next() {
        if (ready) {
            ready = false;
            return lastReturned = current;
        }
        // Once exhausted, the iterator stays exhausted even if elements are added later.
        if (exhausted) throw new NoSuchElementException();

        if (atStart) {
            current = fetchFirst();
            atStart = false;
            if (current != null)
                return lastReturned = current;
            exhausted = true;
            throw new NoSuchElementException();
        }

        current = fetchHigher(current);
        if (current == null) {
            exhausted = true;
            throw new NoSuchElementException();
        }
        return lastReturned = current;
    }

    @Override
    public void
        remove() {
        // Removes the element next() returned last, even after hasNext() fetched the one after it.
        // Compares by identity: a second remove at the same position, or one before any next(),
        // throws.
        if (lastRemoved == lastReturned)
            throw new IllegalStateException("double remove at same position while iterating");
        set.remove(lastReturned);
        lastRemoved = lastReturned;
    }

    /**
     * Subclasses may override both fetch methods to change the walk direction or bounds.
     */
    protected E
        fetchFirst() {
        return set.first();
    }

    protected E
        fetchHigher(final E e) {
        return set.higher(e);
    }

}
