/*
 * Iterates keys upward by asking the map, each time, for the entry above the last key returned. It
 * starts from LowSentinel.INSTANCE and keeps only that last key, so changes to the map between
 * steps are seen by later steps.
 */
package com.dorsavo.map.air;

import java.util.Iterator;
import java.util.NoSuchElementException;

class KeyIterator<K, V> implements Iterator<K> {
    
    AbstractNavigableMap<K, V> map;
    K nextKey = (K) LowSentinel.INSTANCE;
	private boolean hasPending;
	private boolean exhausted;

	KeyIterator(AbstractNavigableMap<K, V> map) {
        this.map = map;
    }

    @Override
    public boolean hasNext() {
    	if (exhausted) return false;
    	if (hasPending)
    		return true;

        // Looks one step ahead and stores the key, so a following next returns it without a second
        // lookup.
        EntrySnapshot<K, V> next = map.findEntryAbove(nextKey, true);
        if (next != null) {
            nextKey = next.key;
            hasPending = true;
            return true;
        } else {
        	hasPending = false;
        	// Once the end is reached, hasNext returns false without asking the map again.
        	exhausted = true;
            return false;
        }
    }

    @Override
    public K next() {
    	// a key already found by hasNext() is returned without advancing again
    	if (hasPending) {
        	hasPending = false;
    		return nextKey;
    	}
    	
    	hasPending = false;

        // Reached only when no hasNext call came before; it does its own lookup and throws
        // NoSuchElementException at the end.
        EntrySnapshot<K, V> next = map.findEntryAbove(nextKey, true);
        if (next != null) {
        	nextKey = next.key;
        	return nextKey;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new RuntimeException("not implemented");
    }

}
