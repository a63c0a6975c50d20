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

	int level; // 0 for leaf blocks
	volatile int count; // number of entries, also the index of the next free slot
	final K[] keys;
	volatile long version;
	volatile boolean inAirMap;

	final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	final ConditionLock latch = new ConditionLock();

	Comparator<? super K> comparator;
	volatile Block<K, V> nextBlock;

	Block() {
		keys = null;
	}

	Block(int height, int blockSize, Comparator<? super K> comparator) {
		this.comparator = comparator;
		this.level = height;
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
		// Copying from scratchArray nulls slots 0 to count-1 so the keys can be collected.
		copyArray(scratchArray, 0, keys, 0, count);
		count = 0;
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

	static final Object NO_VALUE = new Object();

	@SuppressWarnings("unchecked")
	V valueAt(int index) {
		return (V) PRESENT;
	}

	Block<K, ?> childAt(int index) {
		throw new RuntimeException();
	}

	Map.Entry<K, V> entryAt(int index) {
		return new EntrySnapshot<K, V>(keys[index], (V) PRESENT);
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
			if (!returnOld && (!onlyIfAbsent || value == oldValue || oldValue.equals(value)))
				setValue(replaceValue, index);
			endAssert();
			return oldValue;
		} else if (changeValue | onlyIfAbsent) {
			endAssert();
			return null; // fail if inserting, and changeValue|onlyIfAbsent
		}
		// Needs a free slot; on a full block arraycopy throws, so callers must split first.
		copyArray(keys, index, keys, index + 1, count - index);
		shiftValues(index, index + 1, count - index);
		setEntry(key, replaceValue, index);
		count++;
		endAssert();
		return null;
	}

	/*
	 * Inserts at the search index, or replaces the entry if the index is
	 * negative (key found), returning the old value.
	 */
	V insertAt(K key, V value, int index) {
		assertValid();
		if (index < 0) {
			index = -index - 1;
			V oldValue = valueAt(index);
			setEntry(key, value, index);
			endAssert();
			return oldValue;
		}
		copyRangeTo(index, this, index + 1, count - index);
		setEntry(key, value, index);
		count++;
		endAssert();
		return null;
	}

	/*
	 * Optimized default append. Override for array type.
	 */
	boolean append(K key, V value) {
		assertValid();
		// Returning false on a full block lets the caller split instead.
		if (count >= keys.length)
			return false;
		keys[count] = key;
		count++;
		endAssert();
		return true;
	}

	/*
	 * Split to sibling.
	 */
	@SuppressWarnings("unchecked")
	void splitInto(final Block<K, V> higherBlock, K insertKey, V value,
			final int searchIndex) {
		assertValid();
		higherBlock.assertValid();
		assertTrue(higherBlock.count == 0);

		higherBlock.comparator = this.comparator;
		final int half = count >> 1;
		higherBlock.level = level;
		if (searchIndex > half) {
			// copy output, insert input
			final int insertIndex = searchIndex - half;
			copyRangeTo(half, higherBlock, 0, insertIndex);
			copyRangeTo(searchIndex, higherBlock, insertIndex + 1, count
					- searchIndex);
			// Cleared only after the upper keys have been copied out.
			clearRange(half, count - half);
			higherBlock.setEntry(insertKey, value, insertIndex);
			higherBlock.count = count - half + 1;
			count = half;
		} else {
			// copy output, insert input
			final int c2Size = count - half;
			// Must run before the shift below, which overwrites slot half.
			copyRangeTo(half, higherBlock, 0, c2Size);
			copyRangeTo(searchIndex, this, searchIndex + 1, half - searchIndex);
			// Clears the slots past the new count; for 8 entries that is slots 5 to 7.
			clearRange(half + 1, c2Size - 1);
			setEntry(insertKey, value, searchIndex);
			count = half + 1;
			higherBlock.count = c2Size;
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
		// Slots past the new count are nulled, as in every block.
		if (count > src.count)
			clearRange(src.count, count - src.count);
		count = src.count;
		level = src.level;
		copyArray(src.keys, 0, keys, 0, count);
		endAssert();
		this.comparator = src.comparator;
	}

	/*
	 * Binary search for key. Returns -(index + 1) if the key is found, else
	 * the insertion index. The sentinel keys are handled first.
	 */
	final int search(K key) {
		if (key == LowSentinel.INSTANCE) {
			return (count > 0 && keys[0] == LowSentinel.INSTANCE) ? -1
					: 0;
		} else if (key == HighSentinel.INSTANCE) {
			// HighSentinel can only sit in the last slot; a hit returns -count.
			return (count > 0 && keys[count - 1] == HighSentinel.INSTANCE) ? -(count - 1) - 1
					: count;
		}
		int low = 0;
		int high = count - 1;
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
		// When not found, low is the insertion index, from 0 to count.
		return low;
	}

	/*
	 * Delete entry at searchIndex.
	 */
	void removeAt(int searchIndex) {
		assertValid();
		if (searchIndex >= count)
			throw new RuntimeException("deleted off end of block");
		// After the decrement, count indexes the vacated last slot that is nulled below.
		count--;
		int entriesToMove = count - searchIndex;
		if (entriesToMove > 0) {
			copyArray(keys, searchIndex + 1, keys, searchIndex, entriesToMove);
			shiftValues(searchIndex + 1, searchIndex, entriesToMove);
		}
		keys[count] = null; // leave no debris
		endAssert();
	}

	/*
	 * Appends all entries of the source block.
	 */
	void appendAll(Block<K, ?> src) {
		assertValid();
		// The caller must ensure both counts together fit in keys.length.
		copyArray(src.keys, 0, keys, count, src.count);
		count += src.count;
		endAssert();
	}

	/*
	 * Moves entries from src into this block and the rest of src into out2,
	 * so that the two are about equal in size, with at least 2 entries here.
	 */
	void redistribute(Block<K, ?> src, Block<K, ?> out2) {
		assertValid();
		src.assertValid();
		int half = (count + src.count) / 2;
		if (half < 2)
			half = 2;
		int moveCount = half - count;
		copyArray(src.keys, 0, keys, count, moveCount);
		int secondHalfSize = src.count - moveCount;
		copyArray(src.keys, moveCount, out2.keys, 0, secondHalfSize);
		count += moveCount;
		out2.count = secondHalfSize;
		out2.level = src.level;
		out2.inAirMap = src.inAirMap;
		assertTrue(src.count >= 2);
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
	 * Invariants kept by every mutator: keys non-null and strictly ascending in 0 to count-1,
	 * null in every slot past that.
	 */
	public String validate() {
		String error = null;
		if (count > keys.length)
			error = appendError(error, "count:" + count + " >  " + "keys.length:" + keys.length);
		for (int i = 0; i < count; i++) {
			if (keys[i] == null)
				error = appendError(error, "null key at: " + i
						+ " count=" + count);
			if (i < count - 1) {
				if (compareKeys(keys[i], keys[i + 1]) >= 0) {
					error = appendError(error, "key descending at: " + i
							+ " k1=" + keys[i] + " k2=" + keys[i + 1]);
				}
			}
		}
		for (int i = count; i < keys.length; i++)
			if (keys[i] != null)
				error = appendError(error, "non-null key at: " + i
						+ " count=" + count);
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
