/*
 * Gives a Collection view of a map's values that reads the map on every call, so it follows later
 * changes. Iteration walks the map's entry set and hands out each value; removing through the
 * iterator removes the whole entry. toArray copies the values into a fresh ArrayList first. Adding
 * throws, since a value alone names no key. equals compares with other collections by containment
 * both ways, with an in-order walk when both sides are SortedSets.
 */
package com.dorsavo.map.view;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * Represents the values of a map. Iterates over the map's entrySet and
 * returns the value side of each entry.
 */
public class
   MapValues<K, V>
extends AbstractCollection<V>
implements Serializable {

    private static final long serialVersionUID = 1238448432425811150L;
    private final Map<K, V> map;

    public
      MapValues(final Map<K, V> map)
    {
        this.map = map;
    }

    @Override
    public Iterator<V>
        iterator()
    {
        return new Iterator<V>() {
            // Each iterator owns its own entry-set iterator, made when iterator() is called;
            // remove deletes the entry of the value last returned.
            final Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();

            @Override
            public boolean
                hasNext()
            {
                return entries.hasNext();
            }

            @Override
            public V
                next()
            {
                return entries.next().getValue();
            }

            @Override
            public void
                remove()
            {
                entries.remove();
            }
        };
    }

    @Override
    public int
        size()
    {
        return map.size();
    }

    @Override
    public boolean
        isEmpty()
    {
        return map.isEmpty();
    }

    @Override
    public void
        clear()
    {
        map.clear();
    }

    @Override
    public boolean
        contains(final Object value)
    {
        return map.containsValue(value);
    }

    private ArrayList<V>
        copyValues()
    {
        final ArrayList<V> rr = new ArrayList<V>();
        // Copies one value per entry in entry-set order, so duplicates stay: {a=1, b=1} gives [1,
        // 1].
        for (final Map.Entry<K, V> e : map.entrySet())
            rr.add(e.getValue());
        return rr;
    }

    @Override
    public Object[]
        toArray()
    {
        return copyValues().toArray();
    }

    @Override
    public <T> T[]
        toArray(final T[] destination)
    {
        // ArrayList's rule applies: a large enough destination is filled and returned, otherwise a
        // new array of the destination's runtime type is made.
        return copyValues().toArray(destination);
    }

    @Override
    public boolean
        add(final V value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean
        addAll(final Collection<? extends V> source)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean
        equals(final Object target)
    {
        if (target == this) return true;

        try {
            // This class is not itself a SortedSet, so this path serves only a subclass that is.
            if (this instanceof SortedSet && target instanceof SortedSet) {
                final SortedSet<V> other = (SortedSet<V>) target;
                final SortedSet<V> self = (SortedSet<V>) this;
                final Comparator<? super V> oc = other.comparator();
                final Comparator<? super V> sc = self.comparator();
                // Different comparators may order the same elements differently, so the ordered
                // walk is replaced by containment both ways.
                if (sc == null ? oc != null : !sc.equals(oc))
                    return containsAll(other) && other.containsAll(this);
                final Iterator<V> e2 = other.iterator();
                final Iterator<V> e1 = self.iterator();
                // Walks both in step; a mismatch, or other running out first, fails, and other
                // must also be exhausted afterwards: [1, 2] against [1, 2, 3] is false.
                while (e1.hasNext()) {
                    final V o1 = e1.next();
                    if (e2.hasNext()) {
                        final V o2 = e2.next();
                        if (!(o1 == null ? o2 == null : o1.equals(o2)))
                            return false;
                    } else return false;
                }
                return !e2.hasNext();
            } else if (target instanceof Collection) {
                final Collection<V> other = (Collection<V>) target;
                // Containment both ways ignores counts: [1, 1, 2] and [1, 2] compare equal.
                return containsAll(other) && other.containsAll(this);
            } else return false;
        }
        catch (final ClassCastException e) {
            // A comparison that throws on type or on null counts as not equal.
            return false;
        }
        catch (final NullPointerException e) {
            return false;
        }
    }
}
