package com.dorsavo.map.air;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Coordinates readers and one writer, and decides when both change buffers swap. A swap only runs
 * under mutex, only while active is set, and only when no reader is registered in readGate.
 */
class TreeLock<K, V> {
    private static final boolean DEBUG = false;
    
    public static final String LOCK_PROPERTY = "com.dorsavo.meta.air.map.lock";
    static final String LOG_PROPERTY = "com.dorsavo.meta.air.map.lock.log";
    private static final boolean logEnabled = Boolean.getBoolean(LOG_PROPERTY);
    
    static final String LOG_FILE_PROPERTY = "com.dorsavo.meta.air.map.lock.log.file";
    private static final String logFile = System.getProperty(LOG_FILE_PROPERTY, null);
    
    private volatile boolean exclusive;
    
    private volatile boolean active;
    // The drains in progress: each worker of a threaded visit runs its own.
    volatile int draining;

    private ReadGate readGate = new ReadGate();
    
    private ConditionLock mutex = new ConditionLock();

	ChangeBuffer<K,V> branchBuffer;
    ChangeBuffer<K,V> leafBuffer;
    
	TreeLock(BranchBlocks<K,V> branchFactory, LeafBlocks<K,V> leafFactory) {
		branchBuffer = new ChangeBuffer<K,V>(branchFactory);
		leafBuffer = new ChangeBuffer<K,V>(leafFactory);
	}


	static final AtomicInteger acquireCount = new AtomicInteger();
    static final AtomicInteger releaseCount = new AtomicInteger();
    static final AtomicInteger waitCount = new AtomicInteger();
    static final AtomicInteger splitCount = new AtomicInteger();
    static final AtomicInteger mergeCount = new AtomicInteger();
    static final AtomicInteger swapCount = new AtomicInteger();
    static final AtomicInteger visitCount = new AtomicInteger();
    
    /**
     * When no swap is pending and no drain runs, readers skip the mutex and only register. A
     * reader registers before it looks, so a drain that begins meanwhile either waits for it or is
     * seen by it; one that sees a drain or a pending swap leaves and registers again under mutex.
     */
    void readLock() {
		// register this thread as a reader
		readGate.enter();
		if (active || draining > 0) {
			readGate.exit();
			mutex.lock();
			try {
				if (active || draining > 0) {
					if (active && !exclusive && readGate.isClear())
						swapBuffers();
					// New readers are held back during a drain, and while a swap is pending with
					// other readers still inside; a drain waiting for this reader is woken.
					while (draining > 0 || active && !readGate.isClear()) {
						mutex.signalAll();
						mutex.await();
					}
					mutex.signalAll();
				}
				readGate.enter();
			} finally {
				mutex.unlock();
			}
		}
	}

	/**
	 * Leaving the gate first lets the last reader out see it clear and perform the pending swap
	 * itself, or wake a drain that waits for it.
	 */
	void readUnlock() {
        readGate.exit();
		if (active || draining > 0) {
		    mutex.lock();
		    try {
                if (active && !exclusive && readGate.isClear())
                    swapBuffers();
		    } finally {
		        mutex.signalAll();
		        mutex.unlock();
		    }
		}
	}


	/**
	 * Only one writer at a time. The exclusive flag is tested and set only while mutex is held.
	 */
	void writeLock() {

		mutex.lock();
		try {
			while (exclusive) {
				mutex.await();
			}
			if (active && readGate.isClear())
				swapBuffers();
			exclusive = true;
			mutex.signalAll();
			
		} finally {
			mutex.unlock();
		}
	}

	void writeUnlock() {
		mutex.lock();
		try {
			if (active && readGate.isClear())
				swapBuffers();
			// Marks a swap as pending. It runs at the next point where readGate is clear: a reader
			// leaving, a reader entering or a writer.
			active = true;
			exclusive = false;
			mutex.signalAll();
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Blocks until every registered reader has left. While any drain runs, readLock keeps new
	 * readers waiting.
	 */
	final void beginDrain() {
		mutex.lock();
		try {
			draining++;
			while (!readGate.isClear()) {
				mutex.signalAll();
				mutex.await();
			}
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Waiters wake from signalAll and recheck draining under mutex.
	 */
	final void endDrain() {
		mutex.lock();
		try {
			draining--;
			mutex.signalAll();
		} finally {
			mutex.unlock();
		}
	}

	// Swaps both change buffers; stays active only while a drain is in progress.
    private void swapBuffers() {
        branchBuffer.swap();
        leafBuffer.swap();
        // While a drain is in progress, active stays set, so a later clear point swaps again.
        active = false;
        if (draining > 0)
            active = true;
        mutex.signalAll();
    }
    
    private static final void log(Object o) {
    	System.out.println(o);
    }
}
