package com.dorsavo.map.air;

/**
 * Points at the entry in slot index of the block. Each accessor reads that slot when called, so
 * it reflects the block's contents at that moment.
 */
class Cursor<K, C> {
	Block<K, C> block;
	int index;

    final EntrySnapshot<K, C> entry() {
        return new EntrySnapshot<K, C>(block.keys[index], block.valueAt(index));
    }

    final K key() {
        return block.keys[index];
    }
    final C value() {
        return block.valueAt(index);
    }
    final Block<K, ?> bucket() {
    	return block.childAt(index);
    }
}
