/*
 * Concurrent set whose elements are the keys of an AirConcurrentMap. Each constructor first builds
 * the map, from nothing or from a source collection, and then hands it to AirSetBase, which serves
 * every set operation through that map.
 */
package com.dorsavo.map.air;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;

public class AirConcurrentSet<E> extends AirSetBase<E> implements Serializable {

    private static final long serialVersionUID = 5710494917788105382L;

    private static final boolean VALIDATE = false;

    private AirConcurrentSet(AirConcurrentMap<E, PresentMarker> map) {
        super(map);
    }

    public AirConcurrentSet() {
        super(new AirConcurrentMap<E, PresentMarker>(AirConcurrentMap.Options.DEFAULT_INSTANCE));
    }

    public AirConcurrentSet(Comparator<? super E> c) {
        super(new AirConcurrentMap<E, PresentMarker>(c, AirConcurrentMap.Options.DEFAULT_INSTANCE));
    }

    /**
     * Java picks the overload by static type, so a SortedSet passed as a plain Set comes here and
     * its comparator is not used; the map is built with a null comparator.
     */
    public AirConcurrentSet(Set<E> s) {
        super(fromSet(s, null));
    }

    public AirConcurrentSet(Set<E> s, Comparator<? super E> comparator) {
        super(fromSet(s, comparator));
    }

    /**
     * Taking the source's comparator keeps its ordering; it is null when the source uses natural
     * ordering.
     */
    public AirConcurrentSet(SortedSet<E> s) {
        super(fromSet(s, s.comparator()));
    }

    /**
     * A Set or SortedSet passed as a plain Collection comes here, and no comparator is taken from
     * it.
     */
    public AirConcurrentSet(Collection<E> c) {
        super(fromCollection(c));
    }

    /**
     * Builds a key-only map, as fromSet does. A null element throws NullPointerException and the
     * partly filled map is discarded.
     */
    private static <E> AirConcurrentMap<E,PresentMarker> fromCollection(Collection<E> c) {
    	AirConcurrentMap<E,PresentMarker> result = new AirConcurrentMap<E,PresentMarker>(AirConcurrentMap.Options.DEFAULT_INSTANCE);

        for (Object key : c) {
            if (key == null) throw new NullPointerException();
            // Membership depends only on the key; a key-only map keeps no value.
            result.insert((E) key, null);
        }

        return result;
    }

    /**
     * The comparator may be null, as the Set constructor passes it; the map is then built with the
     * null comparator.
     */
    private static <E> AirConcurrentMap<E,PresentMarker> fromSet(Set<E> set, Comparator<? super E> comparator) {
    	AirConcurrentMap<E, PresentMarker> result = new AirConcurrentMap<E, PresentMarker>(comparator, AirConcurrentMap.Options.DEFAULT_INSTANCE);

        for (Object key : set) {
            // Same rule as fromCollection: one null element aborts the whole build with
            // NullPointerException.
            if (key == null) throw new NullPointerException();
            result.insert((E) key, null);
        }

        return result;
    }

}
