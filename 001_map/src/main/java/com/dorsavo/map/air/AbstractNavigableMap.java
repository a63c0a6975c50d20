/*
 * Base for the map classes here. Subclasses supply insert, remove and the lookups of the entry or
 * key above or below a given key, and keys are iterated upward by a KeyIterator built on
 * findEntryAbove.
 */
package com.dorsavo.map.air;

import com.dorsavo.map.view.AbstractViewCachingMap;

import java.util.Iterator;

@SuppressWarnings("unchecked")
abstract class AbstractNavigableMap<K, V> extends AbstractViewCachingMap<K, V> {

	protected abstract V insert(K key, V value);
	protected abstract V removeKey(K key);

	protected abstract EntrySnapshot<K, V> findEntryAbove(K entry, boolean invertSuccess);
	protected abstract K findKeyAbove(K entry, boolean invertSuccess);
	protected abstract EntrySnapshot<K, V> findEntryBelow(K entry, boolean invertSuccess);
	protected abstract K findKeyBelow(K entry, boolean invertSuccess);

	public Iterator<K> iterator() {
		return new KeyIterator(this);
	}
}
