/*
 * Presents the keys of a ConcurrentNavigableMap as a NavigableSet by passing each query,
 * navigation step and removal straight to the map, so changes made through either one show in the
 * other. Adding a key stores one shared placeholder object as its value, and only when the key is
 * absent. Iteration asks this set for first() and then higher() of the current key, each of which
 * asks the map, instead of holding a map iterator. Range views and the descending view come from
 * the map's own key-set views.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Represents the set of keys of a ConcurrentNavigableMap. Set operations are
 * forwarded to the underlying map.
 */
public class ConcurrentKeySet<K, V> extends AbstractNavigableSet<K> implements Serializable {
    private static final long serialVersionUID = -58182132321981802L;

    private final ConcurrentNavigableMap<K, V> map;
    private transient NavigableSet<K> descendingView;
    private final Comparator<? super K> keyComparator;
    private static Object PRESENT = new Object();

    public ConcurrentKeySet(final ConcurrentNavigableMap<K, V> map) {
        this.map = map;
        // Read once here; a null comparator means the keys' natural order, as for any SortedMap.
        keyComparator = map.comparator();
    }

    public ConcurrentNavigableMap<K, V> getMap() {
        return map;
    }

    @Override
    public Comparator<? super K> comparator() {
        return keyComparator;
    }

    @Override
    public Iterator<K> iterator() {
        // Each call makes a fresh iterator; since every step asks the map again, keys inserted
        // above the current position during iteration are still reached.
        return new AscendingIterator<>(this);
    }

    @Override
    public Iterator<K> descendingIterator() {
        return new DescendingIterator<>(this);
    }

    @Override
    public NavigableSet<K> descendingSet() {
        NavigableSet<K> ds;
        // Built on first use and reused; the field is transient, so a deserialized instance starts
        // without it and asks the map again.
        if (descendingView == null)
            descendingView = ds = map.descendingKeySet();
        else
            ds = descendingView;
        return ds;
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
    public boolean contains(final Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean add(final K e) {
        // Returns true only when the key had no mapping before, whose value is then kept; the
        // unchecked cast is fine only while the map accepts the placeholder as a value.
        return map.putIfAbsent(e, (V) PRESENT) == null;
    }

    @Override
    public boolean addAll(final Collection<? extends K> c) {
        boolean result = false;
        // The |= keeps result true once any add inserted a new key: adding [a, b] when a is
        // already present gives false, then true, and returns true.
        for (final Object element : c)
            result |= add((K) element);
        return result;
    }

    @Override
    public boolean remove(final Object o) {
        // True only when the map handed back a non-null value.
        return map.remove(o) != null;
    }

    @Override
    public NavigableSet<K> subSet(final K fromElement, final boolean fromInclusive,
            final K toElement, final boolean toInclusive) {
        // The view is the submap's key set, so it follows the map and the submap's bounds.
        return map.subMap(fromElement, fromInclusive, toElement, toInclusive).navigableKeySet();
    }

    @Override
    public NavigableSet<K> headSet(final K toElement, final boolean inclusive) {
        return map.headMap(toElement, inclusive).navigableKeySet();
    }

    @Override
    public NavigableSet<K> tailSet(final K fromElement, final boolean inclusive) {
        return map.tailMap(fromElement, inclusive).navigableKeySet();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public K lower(final K e) {
        return map.lowerKey(e);
    }

    @Override
    public K floor(final K e) {
        return map.floorKey(e);
    }

    @Override
    public K ceiling(final K e) {
        return map.ceilingKey(e);
    }

    @Override
    public K higher(final K e) {
        return map.higherKey(e);
    }

    @Override
    public K first() {
        return map.firstKey();
    }

    @Override
    public K last() {
        return map.lastKey();
    }

    @Override
    public K pollFirst() {
        // Removes and reads the lowest key in one map call; an empty map yields null rather than
        // an exception.
        final Map.Entry<K, V> e = map.pollFirstEntry();
        return e == null ? null : e.getKey();
    }

    @Override
    public K pollLast() {
        final Map.Entry<K, V> e = map.pollLastEntry();
        return e == null ? null : e.getKey();
    }

    /**
     * Replaces the deserialized object with one built by the constructor, which reads the
     * comparator from the map again.
     */
    private Object readResolve() {
        return new ConcurrentKeySet<>(map);
    }
}
