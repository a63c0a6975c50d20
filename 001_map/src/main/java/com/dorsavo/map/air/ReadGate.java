package com.dorsavo.map.air;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the readers inside the meta tree. TreeLock swaps its buffers only while it is clear.
 */
class ReadGate {
    private final AtomicInteger readers = new AtomicInteger();

    void enter() {
        readers.incrementAndGet();
    }

    void exit() {
        readers.decrementAndGet();
    }

    boolean isClear() {
        // Only a snapshot: a reader may enter right after this returns true.
        return readers.get() == 0;
    }
}
