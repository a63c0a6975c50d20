package com.dorsavo.map.air;

import java.util.Comparator;

class BlockFactory<K, V> extends LeafBlocks<K, V> {
    
	BlockFactory(int blockSize, Comparator<? super K> comparator, boolean hasValues) {
	    super(blockSize, comparator, hasValues);
    }



    final synchronized Block<K, V> firstNode() {
        return newBlock();
    }

    /**
     * When pooling is enabled, the block goes back to the pool; it is also cleared and marked
     * out of the map (inAirMap false). With ALLOCATE_BY_CONSTRUCTION set, nothing happens.
     */
    final synchronized void freeBlock(Block<K, V> block) {
        if (!ALLOCATE_BY_CONSTRUCTION) {
        	if (pooling)
        		blockPool.push(block);
            block.inAirMap = false;
            block.clear();
        }
    }
}
