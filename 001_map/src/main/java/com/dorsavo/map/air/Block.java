package com.dorsavo.map.air;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * Representation of a collection of key/value pairs.
 * 
 */
class Block<K, V> {
	static final String BLOCK_PROPERTY = "com.dorsavo.air.block";
	static final String ASSERTIONS_PROPERTY = BLOCK_PROPERTY + ".assertions";
	static final boolean ASSERTIONS_ENABLED = Boolean
			.getBoolean(ASSERTIONS_PROPERTY);
	static final boolean DEBUG_OFF = false;

	/**
	 * Placeholder value returned by valueAt in key-only blocks. Compare it by identity; toString
	 * only makes debug output readable.
	 */
	static final Object PRESENT = new Object() {
		@Override
		public String toString() {
			return "PRESENT";
		}
	};

	boolean checking = false;
	/**
	 * Shared source of nulls for clearing slots with arraycopy. It must stay all null and be at
	 * least as long as any block, which ensureScratch keeps true.
	 */
	static Object[] scratchArray = new Object[1];

	int height; // 0 for leaf blocks
	volatile int entryCount; // number of entries, also the index of the next free slot
	final K[] keys;
	volatile long stamp;
	volatile boolean modified;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	final ConditionLock latch = new ConditionLock();
	final ConditionLock sharedLatch = latch;

	Comparator<? super K> comparator;
	volatile Block<K, V> nextBlock;

	Block() {
		keys = null;
	}

	Block(int height, int blockSize, Comparator<? super K> comparator) {
		this.comparator = comparator;
		this.height = height;
		this.keys = (K[]) new Object[blockSize];
	}

	/**
	 * Synchronized so allocators created concurrently cannot replace the array with a shorter one.
	 * It only ever grows.
	 */
	static synchronized void ensureScratch(int minSize) {
		if (scratchArray.length < minSize)
			scratchArray = new Object[minSize];
	}

	/*
	 * Empties the block. Nulls the used key slots so the keys can be garbage
	 * collected.
	 */
	void clear() {
		assertValid();
		// Copying from scratchArray nulls slots 0 to entryCount-1 so the keys can be collected.
		copyArray(scratchArray, 0, keys, 0, entryCount);
		entryCount = 0;
		endAssert();
	}

	K keyAt(int index) {
		return keys[index];
	}

	final void setKey(K key, int index) {
		keys[index] = key;
	}

	void setValue(V value, int index) {
	}

	void shiftValues(int srcIndex, int dstIndex, int length) {
	}

	void setEntry(K key, V value, int index) {
		keys[index] = key;
	}

	private static final Object NO_VALUE = new Object();

	@SuppressWarnings("unchecked")
	V valueAt(int index) {
		return (V) PRESENT;
	}

	Block<K, ?> childAt(int index) {
		throw new RuntimeException();
	}

	Map.Entry<K, V> entryAt(int index) {
		return new EntrySnapshot<K, V>(keys[index], (V) NO_VALUE);
	}

	/**
	 * index is a search() result. If the key is found and returnOld is set, the current value is
	 * returned unchanged. Otherwise replaceValue is stored, unless onlyIfAbsent is set and the
	 * current value differs from value. If the key is absent, nothing is inserted when changeValue
	 * or onlyIfAbsent is set; otherwise key and replaceValue go in at index.
	 */
	final V putEntry(K key, V value, boolean onlyIfAbsent, V replaceValue,
			int index, boolean returnOld, boolean changeValue) {
		assertValid();
		if (index < 0) {
			// Decodes a found index: search returns -3 for a key at slot 2.
			index = -index - 1;
			V oldValue = valueAt(index);
			if (returnOld)
				return oldValue;
			if (!onlyIfAbsent || value == oldValue || oldValue.equals(value)) {
				setValue(replaceValue, index);
				endAssert();
			}
			return oldValue;
		} else if (changeValue | onlyIfAbsent)
			return null; // fail if inserting, and changeValue|onlyIfAbsent
		// Needs a free slot; on a full block arraycopy throws, so callers must split first.
		copyArray(keys, index, keys, index + 1, entryCount - index);
		shiftValues(index, index + 1, entryCount - index);
		setEntry(key, replaceValue, index);
		entryCount++;
		endAssert();
		return null;
	}

	/*
	 * Inserts at the search index, or replaces the entry if the index is
	 * negative (key found), returning the old value.
	 */
	V insertEntry(K key, V value, int index) {
		assertValid();
		if (index < 0) {
			index = -index - 1;
			V oldValue = valueAt(index);
			setEntry(key, value, index);
			endAssert();
			return oldValue;
		}
		copyRangeTo(index, this, index + 1, entryCount - index);
		setEntry(key, value, index);
		entryCount++;
		endAssert();
		return null;
	}

	/*
	 * Optimized default append. Override for array type.
	 */
	boolean append(K key, V value) {
		assertValid();
		// Returning false on a full block lets the caller split instead.
		if (entryCount >= keys.length)
			return false;
		keys[entryCount] = key;
		entryCount++;
		endAssert();
		return true;
	}

	/*
	 * Split to sibling.
	 */
	@SuppressWarnings("unchecked")
	void split(final Block<K, V> higherBlock, K insertKey, V value,
			final int searchIndex) {
		assertValid();
		higherBlock.assertValid();
		assertTrue(higherBlock.entryCount == 0);

		higherBlock.comparator = this.comparator;
		final int half = entryCount >> 1;
		higherBlock.height = height;
		if (searchIndex > half) {
			// copy output, insertEntry input
			final int insertIndex = searchIndex - half;
			copyRangeTo(half, higherBlock, 0, insertIndex);
			copyRangeTo(searchIndex, higherBlock, insertIndex + 1, entryCount
					- searchIndex);
			// Cleared only after the upper keys have been copied out.
			clearRange(half, entryCount - half);
			higherBlock.setEntry(insertKey, value, insertIndex);
			higherBlock.entryCount = entryCount - half + 1;
			entryCount = half;
		} else {
			// copy output, insertEntry input
			final int c2Size = entryCount - half;
			// Must run before the shift below, which overwrites slot half.
			copyRangeTo(half, higherBlock, 0, c2Size);
			copyRangeTo(searchIndex, this, searchIndex + 1, half - searchIndex);
			// Clears the slots past the new count; for 8 entries that is slots 5 to 7.
			clearRange(half + 1, c2Size - 1);
			setEntry(insertKey, value, searchIndex);
			entryCount = half + 1;
			higherBlock.entryCount = c2Size;
		}

		endAssert();
		higherBlock.endAssert();
	}

	void copyRangeTo(int srcOff, Block<K, V> dst, int dstOff, int len) {
		copyArray(keys, srcOff, dst.keys, dstOff, len);
	}

	/*
	 * Clears entire range.
	 */
	void clearRange(int srcOff, int len) {
		// len must not exceed scratchArray.length.
		copyArray(scratchArray, 0, keys, srcOff, len);
	}

	void copyFrom(Block<K, ?> src) {
		assertValid();
		entryCount = src.entryCount;
		height = src.height;
		copyArray(src.keys, 0, keys, 0, entryCount);
		endAssert();
		this.comparator = src.comparator;
	}

	/*
	 * Binary search for key. Returns -(index + 1) if the key is found, else
	 * the insertion index. The sentinel keys are handled first.
	 */
	final int search(K key) {
		if (key == LowSentinel.INSTANCE) {
			return (entryCount > 0 && keys[0] == LowSentinel.INSTANCE) ? -1
					: 0;
		} else if (key == HighSentinel.INSTANCE) {
			// HighSentinel can only sit in the last slot; a hit returns -entryCount.
			return (entryCount > 0 && keys[entryCount - 1] == HighSentinel.INSTANCE) ? -(entryCount - 1) - 1
					: entryCount;
		}
		int low = 0;
		int high = entryCount - 1;
		int mid = 0;
		if (comparator != null) {
			while (low <= high) {
				mid = (low + high) >> 1;
				K midKey = keys[mid];
				// A LowSentinel at mid counts as smaller than any key, so the comparator never
				// receives it.
				int c = midKey == LowSentinel.INSTANCE ? -1 : comparator
						.compare(midKey, key);
				if (c <= 0) {
					if (c == 0)
						return -mid - 1;
					else
						low = mid + 1;
				} else
					high = mid - 1;
			}
		} else {
			while (low <= high) {
				mid = (low + high) >> 1;
				int c = ((Comparable<K>) keys[mid]).compareTo(key);
				if (c <= 0) {
					if (c == 0)
						return -mid - 1;
					else
						low = mid + 1;
				} else
					high = mid - 1;
			}
		}
		// When not found, low is the insertion index, from 0 to entryCount.
		return low;
	}

	/*
	 * Delete entry at searchIndex.
	 */
	void deleteAt(int searchIndex) {
		assertValid();
		if (searchIndex >= entryCount)
			throw new RuntimeException("deleted off end of block");
		// After the decrement, entryCount indexes the vacated last slot that is nulled below.
		entryCount--;
		int entriesToMove = entryCount - searchIndex;
		if (entriesToMove > 0) {
			copyArray(keys, searchIndex + 1, keys, searchIndex, entriesToMove);
			shiftValues(searchIndex + 1, searchIndex, entriesToMove);
		}
		keys[entryCount] = null; // leave no debris
		endAssert();
	}

	/*
	 * Appends all entries of the source block.
	 */
	void appendAll(Block<K, ?> src) {
		assertValid();
		// The caller must ensure both counts together fit in keys.length.
		copyArray(src.keys, 0, keys, entryCount, src.entryCount);
		entryCount += src.entryCount;
		endAssert();
	}

	/*
	 * Moves entries from src into this block and the rest of src into out2,
	 * so that the two are about equal in size, with at least 2 entries here.
	 */
	void redistribute(Block<K, ?> src, Block<K, ?> out2) {
		assertValid();
		src.assertValid();
		int half = (entryCount + src.entryCount) / 2;
		if (half < 2)
			half = 2;
		int moveCount = half - entryCount;
		copyArray(src.keys, 0, keys, entryCount, moveCount);
		int secondHalfSize = src.entryCount - moveCount;
		copyArray(src.keys, moveCount, out2.keys, 0, secondHalfSize);
		entryCount += moveCount;
		out2.entryCount = secondHalfSize;
		out2.height = src.height;
		out2.modified = src.modified;
		assertTrue(src.entryCount >= 2);
		endAssert();
	}

	// //////////////////////////////////////////////////////////
	// ////////// Validation Methods //////////////////////////
	// //////////////////////////////////////////////////////////

	protected final void assertValid() {
		if (ASSERTIONS_ENABLED) {
			if (checking)
				return;
			String error = validate();
			if (error != null)
				throw new RuntimeException(error);
			checking = true;
		}
	}

	protected final void endAssert() {
		if (ASSERTIONS_ENABLED) {
			checking = false;
			assertValid();
		}
	}

	void assertTrue(boolean b) {
		if (ASSERTIONS_ENABLED && !b)
			throw new RuntimeException();
	}

	/**
	 * Invariants kept by every mutator: keys non-null and strictly ascending in 0 to entryCount-1,
	 * null in every slot past that.
	 */
	public String validate() {
		String error = null;
		if (entryCount > keys.length)
			error = appendError(error, "entryCount:" + entryCount + " >  " + "keys.length:" + keys.length);
		for (int i = 0; i < entryCount; i++) {
			if (keys[i] == null)
				error = appendError(error, "null key at: " + i
						+ " entryCount=" + entryCount);
			if (i < entryCount - 1) {
				if (compareKeys(keys[i], keys[i + 1]) >= 0) {
					error = appendError(error, "key descending at: " + i
							+ " k1=" + keys[i] + " k2=" + keys[i + 1]);
				}
			}
		}
		for (int i = entryCount; i < keys.length; i++)
			if (keys[i] != null)
				error = appendError(error, "non-null key at: " + i
						+ " entryCount=" + entryCount);
		return (error);
	}

	final void copyArray(Object[] src, int srcPos, Object[] dst, int dstPos,
			int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	protected int compareKeys(K key1, K key2) {
		// LowSentinel compares below everything when it is the first argument.
		return key1 == LowSentinel.INSTANCE ? -1
				: comparator == null ? ((Comparable<K>) key1).compareTo(key2)
						: comparator.compare(key1, key2);
	}

	String appendError(String error, Object toAppend) {
		if (error == null)
			error = "";
		return error + toAppend + '\n';
	}
}
