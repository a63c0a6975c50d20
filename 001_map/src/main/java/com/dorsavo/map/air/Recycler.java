/*
 * Visits a map's blocks with several threads at once. Each instance starts its own daemon workers,
 * which wait until traverse signals them. The workers then claim blocks along the nextBlock chain
 * starting at map.initialBlock, in the way chosen by the static mode, and feed each entry to their
 * own split of the visitor. The traverse thread waits for all workers, merges their visitors back
 * and rethrows the first failure. The claim state lives in fields shared with the workers: cursor,
 * lastKey, head and traversing.
 */
package com.dorsavo.map.air;

import com.dorsavo.map.visitor.ThreadedMapVisitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unchecked")
class Recycler<K, V> {
	static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * One fewer worker than processors, but at least one: 8 processors give 7 workers, 1 gives 1.
	 */
	static final int THREAD_COUNT = CPU_COUNT<=1 ? 1 : CPU_COUNT-1;
	/**
	 * Each Recycler's own workers, started by the instance initializer below.
	 */
	final TraversalWorker[] workers = new TraversalWorker[THREAD_COUNT];

	static enum TraversalMode {
		SYNC, CAS, CAS_STEPPING, LOGICAL;
		public static TraversalMode[] copyValues() { return values().clone(); }
		public static TraversalMode byName(String name) { return valueOf(TraversalMode.class, name); }
	}
	
	/**
	 * run chooses its branch from this constant; CAS_STEPPING claims BATCH_SIZE blocks at a time
	 * through takeBatch.
	 */
	static final TraversalMode mode = TraversalMode.CAS_STEPPING;

	static final int BATCH_SIZE = 32;
    static final boolean DEBUG = false;

	/**
	 * How many blocks nthKey steps forward for each range claimed in LOGICAL mode.
	 */
	static final int SCAN_LIMIT = 60;

	/**
	 * Used only by nextNode, under this instance's monitor.
	 */
	private volatile Block<K,V> head;
	private boolean traversing;
	AirConcurrentMap<K,V> map;

	/**
	 * Next unclaimed block for the CAS modes; null means the chain has been handed out.
	 */
	AtomicReference<Block<K,V>> cursor = new AtomicReference<Block<K,V>>();
	/**
	 * Range boundary claimed in LOGICAL mode: START_MARK before the first range, END_MARK after
	 * the last.
	 */
	AtomicReference lastKey = new AtomicReference();
	
    /**
     * Volatile so the traverse thread and every worker see the first recorded failure.
     */
    volatile boolean failed;
    volatile Throwable failure;
	
	{
		// Threads start as the instance is built and sit in run's wait loop until signal; daemon
		// threads do not keep the JVM alive.
		for (int i=0; i<THREAD_COUNT; ++i) {
			workers[i] = new TraversalWorker(this);
			workers[i].setName("AirConcurrentMapVisitor["+i+"]");
			workers[i].setDaemon(true);
			workers[i].start();
		}
	}

    /**
     * Private objects compared by identity, so no map key can equal them.
     */
    static final Object START_MARK = new Object();
    static final Object END_MARK = new Object();

	/**
	 * Resets the shared state, gives each worker its own split of visitor, wakes all workers and
	 * waits for them. Their visitors are then merged back in worker order. The first
	 * RuntimeException or Error recorded by any worker is rethrown only after the merge.
	 */
	void traverse(AirConcurrentMap<K, V> map, ThreadedMapVisitor<K, V> visitor) {
		this.map = map;
		traversing = true;
		// Resetting the cursor and boundary for each call makes every traversal start at the first
		// block.
		this.cursor.set(map.initialBlock);
		lastKey.set(START_MARK);
		failed = false;
		failure = null;
		int i;
		// All visitor splits exist before any worker is woken, so no worker runs with a split from
		// an earlier traversal.
		for (i=0; i<THREAD_COUNT; ++i)
			workers[i].visitor = visitor.split();
		for (i=0; i<THREAD_COUNT; ++i)
			workers[i].signal();
		for (i=0; i<THREAD_COUNT; ++i)
			workers[i].awaitDone();
		for (i=0; i<THREAD_COUNT; ++i)
			visitor.merge(workers[i].visitor);
		// Error is checked first because failure holds either an Error or a RuntimeException.
		if (failure instanceof Error)
			throw (Error) failure;
		if (failed)
			throw (RuntimeException) failure;
	}

	/**
	 * Hand-over-hand walk: the first call after traverse latches and returns initialBlock. Each
	 * later call latches the successor before unlatching the current block, then returns the
	 * successor, and returns null once the chain ends. Being synchronized, only one worker
	 * advances the walk at a time.
	 */
	synchronized Block<K, V> nextNode() {
		if (traversing) {
			traversing = false;
			head = map.initialBlock;
			head.latch.lock();
			return head;
		}
		if (head==null) return null;
		Block<K,V> n = head.nextBlock;
		if (n!=null) n.latch.lock();
		head.latch.unlock();
		head = n;
		return n;
	}


	/**
	 * Claims one block: the worker whose compareAndSet moves the cursor from current to its
	 * successor gets current, and a worker that loses rereads the cursor and tries again.
	 */
	Block<K, V> nextNodeCas() {
		while (true) {
			Block<K,V> current = cursor.get();
			if (current==null) return null;
			Block<K,V> next = current.nextBlock;
			if (cursor.compareAndSet(current, next))
				return current;
		}
	}
	
	/**
	 * Moves the cursor up to BATCH_SIZE links ahead and returns the first block of the run it
	 * skipped. With 70 blocks, claims start at blocks 0, 32 and 64, and the last claim moves the
	 * cursor to null after 6 steps.
	 */
	Block<K,V> takeBatch() {
		while (true) {
			Block<K,V> tail = cursor.get();
			if (tail==null)
				return null;
			Block<K,V> headNext = tail;
			for (int i=0; i<BATCH_SIZE && headNext!=null; ++i)
				headNext = headNext.nextBlock;
			if (cursor.compareAndSet(tail, headNext))
				return tail;
		}
	}

	static class TraversalWorker<K, V> extends Thread {
		/**
		 * Copy buffers reused across visits and traversals, grown by visitNode.
		 */
		K[] keys = null;
		V[] values = null;
		ThreadedMapVisitor<K, V> visitor;
		/**
		 * Serves as both the flag and the monitor: true while a pass is requested or running.
		 */
		AtomicBoolean wake = new AtomicBoolean();
		Recycler owner;
		
		TraversalWorker(Recycler owner) {
			this.owner = owner;
		}
		
    	/**
    	 * Setting the flag under the monitor makes sure a worker waiting in run sees it.
    	 */
    	void signal() {
			synchronized (wake) {
				wake.set(true);
				wake.notifyAll();
			}
    	}
    	
    	/**
    	 * Waits until the worker clears wake; after any wakeup it also stops waiting once
    	 * owner.failed is set.
    	 */
    	void awaitDone() {
			synchronized (wake) {
				while (wake.get()) {
					try {
						wake.wait();
					} catch (InterruptedException ignored) { }
					if (owner.failed)
						break;
				}
			}
    	}
		
		/**
		 * Returns the last key of the block n links past the block found for key, or past
		 * initialBlock when key is null or the seek fails. It returns END_MARK if the chain ends
		 * or an empty block comes first. With n = 2 from block A it moves to B, then C, and
		 * returns C's last key. Latches pass hand over hand, and finally releases the block held
		 * last.
		 */
		static <K,V> Object nthKey(K key, int n, AirConcurrentMap map) {
			Cursor cur = new Cursor();
			Block block;
			if (key==null || !map.seekBlock(key, cur, false, false)) {
				// no key or no match: start from the first block
				block = map.initialBlock;
				block.latch.lock();
			} else 
				block = cur.block;
			Object lastKey;
			int size = block.count;
			if (size == 0) {
				block.latch.unlock();
				return END_MARK;
			}
			lastKey = block.keys[size-1];
			try {
				Block next = block.nextBlock;
				int i = 0;
				while (i<n) {
					if (next!=null) {
						next.latch.lock();			
						int nextSize = next.count;
						if (nextSize == 0) {
							next.latch.unlock();
							return END_MARK;
						}
						lastKey = next.keys[nextSize-1];
						block.latch.unlock();
						block = next;
						next = block.nextBlock;
						++i;
					} else
						return END_MARK;
				}
				return lastKey;
			} finally {
				block.latch.unlock();
			}
		}
		
		static <K,V> Object lastKeyWithin(K key, int n, AirConcurrentMap map) {
			Cursor cur = new Cursor();
			long stamp;
			int index = 0;
			int size;
			Block block = null, next;
			long lastStamp = -1;
			Object value;
			while (true) {
				if (key!=null) {
					if (!map.seekBlock(key, cur, true, false)) {
						block.latch.unlock();
						return null;
					}
					block = cur.block;
				} else {
					block = map.initialBlock;
					block.latch.lock();
				}
				stamp = block.version;
				size = block.count;
				block.latch.unlock();
				if (size == 0)
					return END_MARK;
				value = block.keys[index-1];
				next = block.nextBlock;
				block.latch.unlock();
				next.latch.lock();
				for (int i=0; i<n; ++i) {
					if (next==null)
						return END_MARK;
					stamp = next.version;
					value = next.keys[next.count-1];
					size = next.count;
					if (lastStamp != block.version)
						break;
					next.latch.unlock();
					block = next;
					lastStamp = stamp;
				}
			}
		}
		
		/**
		 * Each round waits for wake, runs one pass in the chosen mode, records a failure, then
		 * clears wake and notifies awaitDone. A Throwable that escapes the loop is printed and
		 * ends the thread.
		 */
		@SuppressWarnings({ "synthetic-access", "unused" })
		@Override
		public void run() {
			try {
			while (true) {
				synchronized (wake) {
					while (!wake.get()) {
						try {
							wake.wait();
						} catch (InterruptedException ignored) { }
					}
				}
				try {
    				if (mode==TraversalMode.SYNC) {
        				Block<K,V> current = owner.nextNode();
        				while (current!=null) {
        					visitNode(current);
        					if (owner.failed)
        						break;
        					current = owner.nextNode();
        				}
    				} else if (mode==TraversalMode.CAS) {
        				Block<K,V> current = owner.nextNodeCas();
        				while (current!=null) {
        					visitNode(current);
        					if (owner.failed)
        						break;
        					current = owner.nextNodeCas();
        				}
    				} else if (mode==TraversalMode.CAS_STEPPING) {
    					// The whole pass runs between lockMetaTree and unlockMetaTree, and finally
    					// releases the lock even when a visit fails.
    					owner.map.lockMetaTree();
    					try {
    						Block<K,V> current = owner.takeBatch();
    						while (current!=null) {
    							// Walks the run just claimed: at most BATCH_SIZE blocks from the
    							// one takeBatch returned, stopping early at the end of the chain.
    							for (int i = 0; i<BATCH_SIZE; ++i) {
    								visitNode(current);
    								Block<K,V> next = current.nextBlock;
    								if (next==null)
    									break;
    								else
    									current = next;
    							}
    							if (owner.failed)
    								break;									
    							current = owner.takeBatch();
    						}
    					} finally {
    						owner.map.unlockMetaTree();
    					}
    				} else if (mode==TraversalMode.LOGICAL) {
    					// Workers race to move the shared boundary from currentKey to the key
    					// SCAN_LIMIT blocks further on. Only the one whose compareAndSet wins
    					// visits fromKey to toKey, where a null bound stands for the start or the
    					// end.
    					Object lastKey = owner.lastKey.get();
    					while (true) {
    						Object currentKey = owner.lastKey.get();
    						if (currentKey instanceof Comparable && lastKey instanceof Comparable && (((Comparable<Object>)currentKey).compareTo(lastKey) <= 0))
    							System.out.println("currentKey="+currentKey+"lastKey="+lastKey);
    						lastKey = currentKey;

    						if (currentKey==END_MARK)
    							break;
    						K fromKey = currentKey==START_MARK ? null : (K) currentKey;
    						Object nextKey = nthKey(fromKey, SCAN_LIMIT, owner.map);
    						K toKey = nextKey==END_MARK ? null : (K) nextKey;
    						if (owner.lastKey.compareAndSet(currentKey, nextKey)) {
    							AirConcurrentMap.RangeVisitor br = owner.map.rangeOf(fromKey, toKey);
    							br.visitRange(visitor);
    						}
    					}
    				}
				} catch (RuntimeException | Error ex) {
					// Keeps the failure of the first worker that reports one.
					if (!owner.failed) {
						owner.failed = true;
						owner.failure = ex;
					}
				}

                // Cleared before notifying, so awaitDone, which loops while wake is true, sees the
                // pass as done.
                wake.set(false);
                synchronized (wake) {
                    wake.notifyAll();
                }
			}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Copies the block's keys and values into per-worker arrays, then calls visitor on the
		 * copies. The arrays grow to the key capacity of the longest block visited. Blocks visited
		 * here must be ValueBlocks because of the cast.
		 */
		void visitNode(Block<K,V> block) {
			int capacity = block.keys.length;
			if (keys==null || keys.length<capacity) {
				keys = (K[]) new Object[capacity];
				values = (V[]) new Object[capacity];
			}
			// count is read once, so both copies and the loop use the same length; the visitor
			// then runs on the copies, not on the block's arrays.
			final int count = block.count;
			System.arraycopy(block.keys, 0, keys, 0, count);
			System.arraycopy(((ValueBlock<K,V>)block).values, 0, values, 0, count);

			for (int i=0; i<count; ++i) {
				visitor.visit(keys[i], values[i]);
			}
		}
	}
}
