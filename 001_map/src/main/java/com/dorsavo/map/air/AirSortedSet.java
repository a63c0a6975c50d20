/*
 * Sorted set backed by a BTreeMap. Constructors taking a SortedSet use its comparator, and the one
 * taking a plain Set uses null.
 */
package com.dorsavo.map.air;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;

class AirSortedSet<E> extends AirSetBase<E> {

    public AirSortedSet() {
        super(new BTreeMap<E, PresentMarker>());
    }

    public AirSortedSet(Comparator<? super E> c) {
        super(new BTreeMap<E, PresentMarker>(c));
    }

    public AirSortedSet(Set<E> s) {
        super(fromSet(s, null));
    }

    public AirSortedSet(SortedSet<E> s) {
        super(fromSet(s, s.comparator()));
    }

    @SuppressWarnings("unchecked")
    private static <E> BTreeMap<E,PresentMarker> fromSet(Set<E> s, Comparator<? super E> comp) {
    	BTreeMap<E, PresentMarker> result;
        // An AirSortedSet source hands its own BTreeMap to the BTreeMap constructor; any other set
        // is inserted key by key with null values, and here no null check is made.
        if (s instanceof AirSortedSet) {
            BTreeMap<E, PresentMarker> m = (BTreeMap<E, PresentMarker>)((AirSortedSet<E>)s).getMap();
            result = new BTreeMap<E, PresentMarker>(m, comp, false);
        } else {
            BTreeMap<E, PresentMarker> m = new BTreeMap<E, PresentMarker>(comp, false);
            result = m;

            for (Object key : s)
                m.insert((E)key, null);
        }

        return result;
    }

}
