package com.dorsavo.map.air;

/**
 * Holds retired blocks in two pools. add() fills second, and swap() hands that pool to sink for
 * release.
 */
class ChangeBuffer<K,V> {
    private BlockPool<K> first = new BlockPool<K>();
    private BlockPool<K> second = new BlockPool<K>();
    private LeafBlocks<K,V> sink;

    ChangeBuffer(LeafBlocks<K,V> sink) {
        this.sink = sink;
    }
    
    /**
     * The block waits in second until the next swap releases it to sink.
     */
    void add(Block<K,?> block) {
        second.push(block);
    }
    
    
    // swaps the pools and releases the blocks collected since the previous swap
    void swap() {
        BlockPool<K> tmp = this.first;
        this.first = this.second;
        this.second = tmp;

        sink.releaseStack(first);
    }
}
