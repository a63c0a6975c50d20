package com.dorsavo.map.air;

/**
 * Points at the entry in slot index of block list. Each accessor reads that slot when called, so
 * it reflects the block's contents at that moment.
 */
class Cursor<K, C> {
	Block<K, C> list;
	int index;

    final EntrySnapshot<K, C> entry() {
        return new EntrySnapshot<K, C>(list.keys[index], list.valueAt(index));
    }

    final K key() {
        return list.keys[index];
    }
    final C value() {
        return list.valueAt(index);
    }
    final Block<K, ?> bucket() {
    	return list.childAt(index);
    }
}
