/*
 * Allocator for index blocks: it keeps the pooling of LeafBlocks, but newBlock builds BlockEditor
 * instances, so editorAt gets an editor of the given height and putIndexBlock hands one back
 * through releaseBlock.
 */
package com.dorsavo.map.air;

import java.util.Comparator;

class BranchBlocks<K, V> extends LeafBlocks<K, V> {
	
	BranchBlocks(int blockSize, Comparator<? super K> comparator) {
		super(blockSize, comparator, true);
	}
	
	@SuppressWarnings("unchecked")
	BlockEditor<K, Block<K, ?>> editorAt(int height) {
		return (BlockEditor<K, Block<K, ?>>) takeBlock(height);
	}

	@Override
	protected Block<K, ?> newBlock(int height) {
		return new BlockEditor<K, Block<K, ?>>(height, blockSize, comparator);
	}
	
	@SuppressWarnings("unchecked")
	void putIndexBlock(Block<K, Block<K, ?>> block) {
		releaseBlock((Block<K, ?>)block);
	}
}
