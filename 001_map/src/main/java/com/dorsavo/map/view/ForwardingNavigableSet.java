/*
 * Wraps a NavigableSet and passes each operation to it unchanged, keeping the wrapped set's
 * comparator from construction time. The short subSet, headSet and tailSet forms are turned into
 * the four-argument forms and called on this object, so a subclass that narrows the four-argument
 * methods narrows these as well. compare orders two elements with the kept comparator, or with
 * natural ordering when it is null. Cloning is refused.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;

/**
 * A NavigableSet that forwards its operations to a wrapped NavigableSet.
 */
public class ForwardingNavigableSet<E> extends AbstractNavigableSet<E> implements Serializable {
    private static final long serialVersionUID = -608724275885839579L;
    private final NavigableSet<E> set;
    private final Comparator<? super E> setComparator;

    public ForwardingNavigableSet(final NavigableSet<E> set) {
        super();
        this.set = set;
        // Read once; compare falls back to natural ordering when this is null.
        setComparator = set.comparator();
    }

    /**
     * Gives subclasses the wrapped set itself, reaching it without any checks those subclasses add
     * to their own overrides.
     */
    protected NavigableSet<E> getSet() {
        return this.set;
    }

    @Override
    public Comparator<? super E> comparator() {
        return setComparator;
    }

    @Override
    public int compare(final E e1, final E e2) {
        // With no comparator e1 is cast to Comparable, so elements that are not Comparable throw
        // ClassCastException; compare(2, 5) then gives a negative number.
        return setComparator == null ?
                ((Comparable<E>) e1).compareTo(e2) :
                setComparator.compare(e1, e2);
    }

    @Override
    public Iterator<E> iterator() {
        // Iterators come straight from the wrapped set, so removing through them skips any check a
        // subclass puts in remove.
        return set.iterator();
    }

    @Override
    public Iterator<E> descendingIterator() {
        return set.descendingIterator();
    }

    @Override
    public NavigableSet<E> descendingSet() {
        return set.descendingSet();
    }

    @Override
    public boolean add(final E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(final Object o) {
        return set.remove(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return set.containsAll(c);
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        // Forwarded as a whole, not through this.add per element, so a subclass override of add
        // does not see bulk adds.
        return set.addAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return set.retainAll(c);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return set.removeAll(c);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return set.contains(o);
    }

    @Override
    public E first() {
        return set.first();
    }

    @Override
    public E last() {
        return set.last();
    }

    @Override
    public E lower(final E e) {
        return set.lower(e);
    }

    @Override
    public E floor(E e) {
        return set.floor(e);
    }

    @Override
    public E ceiling(final E e) {
        return set.ceiling(e);
    }

    @Override
    public E higher(final E e) {
        return set.higher(e);
    }

    @Override
    public E pollFirst() {
        return set.pollFirst();
    }

    @Override
    public E pollLast() {
        return set.pollLast();
    }

    @Override
    public NavigableSet<E> subSet(final E fromElement, final boolean fromInclusive,
            final E toElement, final boolean toInclusive) {

        // The view returned belongs to the wrapped set, not to this wrapper.
        return set.subSet(fromElement, fromInclusive, toElement, toInclusive);
    }

    @Override
    public NavigableSet<E> headSet(final E toElement, final boolean toInclusive) {
        return set.headSet(toElement, toInclusive);
    }

    @Override
    public NavigableSet<E> tailSet(final E fromElement, final boolean fromInclusive) {
        return set.tailSet(fromElement, fromInclusive);
    }

    @Override
    public NavigableSet<E> subSet(final E fromElement, final E toElement) {
        // Goes through this object's four-argument subSet so overrides apply; subSet(3, 7) becomes
        // subSet(3, true, 7, false), covering 3 <= e < 7.
        return subSet(fromElement, true, toElement, false);
    }

    @Override
    public NavigableSet<E> headSet(final E toElement) {
        // headSet(7) keeps only elements strictly below 7.
        return headSet(toElement, false);
    }

    @Override
    public NavigableSet<E> tailSet(final E fromElement) {
        // tailSet(3) keeps 3 itself.
        return tailSet(fromElement, true);
    }

    @Override
    protected Object
        clone()
        throws CloneNotSupportedException
    {
        // Always throws, including for a subclass that calls super.clone().
        throw new CloneNotSupportedException();
    }
}
