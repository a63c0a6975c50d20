/*
 * Set over a concurrent navigable map whose keys are the elements. Iteration in both directions
 * uses the map's key sets, and add stores PresentMarker.PRESENT as the value.
 */
package com.dorsavo.map.air;

import com.dorsavo.map.view.ConcurrentKeySet;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentNavigableMap;

class AirSetBase<E> extends ConcurrentKeySet<E, PresentMarker> {


    AirSetBase(ConcurrentNavigableMap<E, PresentMarker> map) {
        super(map);
    }


    @Override
    public Iterator<E> iterator() {
        return this.<E, PresentMarker>getMap().keySet().iterator();
    }

    @Override
    public Iterator<E> descendingIterator() {
        return this.<E, PresentMarker>getMap().descendingKeySet().iterator();
    }


    @Override
    public boolean add(E e) {
        // True only when put returned null, meaning the map held no value for e before this call.
        return this.<E, PresentMarker>getMap().put(e, PresentMarker.PRESENT)==null;
    }

    
    @Override
    public boolean addAll(Collection<? extends E> es) {
        // Calls add on every element, even after one has succeeded; an empty collection returns
        // false.
        boolean added = false;
        for (E e : es) {
            if (add(e))
                added = true;
        }
        return added;
    }

}
