/*
 * Lock built on AbstractQueuedSynchronizer, with one condition. State 0 means free, -1 means held
 * exclusively, and a positive state counts the shared holders, so lock and lockShared exclude each
 * other.
 */
package com.dorsavo.map.air;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

class ConditionLock {
	Sync sync = new Sync();
	AbstractQueuedSynchronizer.ConditionObject condition = sync.new ConditionObject();
	
	private static class Sync extends AbstractQueuedSynchronizer {
	    private static final int UNLOCKED = 0;
	    private static final int LOCKED = -1;

        @Override
        protected boolean tryAcquire(int arg) {
            // Only succeeds from 0, so an exclusive acquire waits until every shared holder has
            // released.
            return compareAndSetState(UNLOCKED, LOCKED);
        }

        @Override
        protected boolean tryRelease(int arg) {
            // Sets the state straight back to free without checking it was LOCKED.
            setState(UNLOCKED);
            return true;
        }

        @Override
        protected int tryAcquireShared(int arg) {
            // Fails while the lock is held exclusively; a compare-and-set lost to another shared
            // holder is retried.
            int state;
            while ((state = getState()) >= 0)
                if (compareAndSetState(state, state + 1))
                    return 0;
            // Returning -1 makes acquireShared queue and wait.
            return -1;
        }

        @Override
        protected boolean tryReleaseShared(int arg) {
            // Returns false once the count is 0; each successful decrement returns true, which
            // lets queued acquirers retry.
            int state;
            while ((state = getState()) > 0)
                if (compareAndSetState(state, state - 1))
                    return true;
            return false;
        }

        @Override
        protected boolean isHeldExclusively() {
            // AQS condition objects consult this, so await and signal need the exclusive lock, not
            // a shared one.
            return getState() == LOCKED;
        }

	}
	
	public void lock() { sync.acquire(0); }
    public void unlock() { sync.release(0); }
    /**
     * Calls tryAcquire directly, so it never queues: it takes the lock only if the state is 0
     * right now.
     */
    public boolean tryLock() { return sync.tryAcquire(0); }
    public void await() { try { condition.await(); } catch (InterruptedException e) { } }
    public void signal() { condition.signal(); }
    public void signalAll() { condition.signalAll(); }

    public void lockShared() {
        sync.acquireShared(0);
        
    }

    public void unlockShared() {
        sync.releaseShared(0);
        
    }
    
    /**
     * Reports exclusive holding only; shared holders leave this false.
     */
    public boolean isLocked() {
        return sync.isHeldExclusively();
    }
	
	
}
