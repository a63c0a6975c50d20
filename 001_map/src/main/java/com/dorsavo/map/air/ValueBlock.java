/*
 * Block that stores a value beside each key in a parallel values array, overriding each operation
 * that moves keys so that both arrays move together. Block's algorithms putEntry, insertAt,
 * splitInto and removeAt call the hooks setValue, shiftValues, setEntry, copyRangeTo and
 * clearRange, which here act on values as well. Validation extends Block's rules: values must be
 * non-null below count, null past it, and the same length as keys. The checking flag makes nested
 * assert calls return early, so an operation is checked only at its start and end.
 */
package com.dorsavo.map.air;

import java.util.Comparator;
import java.util.Map;

/*
 * Implements a Map entry block.
 */
class ValueBlock<K, V> extends Block<K, V> {

	/**
	 * Parallel to keys and of the same length. values[i] belongs to keys[i]; it is non-null below
	 * count and null past it.
	 */
	V[] values;

	ValueBlock(int height, int blockSize, Comparator<? super K> comparator) {
		// Allocates a values array of blockSize, matching keys in length as validateValues
		// requires.
		this(height, blockSize, comparator, (V[]) new Object[blockSize]);
		endValuesAssert();
	}

	/**
	 * Lets a subclass pass in a values array of a narrower runtime type, as BlockEditor does with
	 * a Block[].
	 */
	@SuppressWarnings("unchecked")
	protected ValueBlock(int height, int blockSize,
			Comparator<? super K> comparator, V[] values) {
		super(height, blockSize, comparator);
		this.values = values;
		this.endValuesAssert();
	}

	@Override
	void clear() {
		assertValuesValid();
		// scratchArray must be at least count long; LeafBlocks.reset sizes it to blockSize through
		// ensureScratch.
		copyArray(scratchArray, 0, keys, 0, count); // leave no debris
		copyArray(scratchArray, 0, values, 0, count); // leave no debris
		count = 0;
		endValuesAssert();
	}

	@Override
	V valueAt(int index) {
		return values[index];
	}

	@Override
	void setValue(V value, int searchIndex) {
		this.values[searchIndex] = value;
	}

	@Override
	void shiftValues(int srcOff, int dstOff, int len) {
		// System.arraycopy copies overlapping ranges correctly, so shifting right by one slot to
		// make room for an insert does not overwrite the entries still to be moved.
		copyArray(values, srcOff, values, dstOff, len);
	}

	@Override
	void copyRangeTo(int srcOff, Block<K, V> dstBlock, int dstOff, int len) {
		assertValuesValid();
		// The destination must be a ValueBlock; a plain Block fails the cast with
		// ClassCastException.
		ValueBlock<K, V> dst = (ValueBlock<K, V>) dstBlock;
		copyArray(keys, srcOff, dst.keys, dstOff, len);
		copyArray(values, srcOff, dst.values, dstOff, len);
	}

	@Override
	void clearRange(int srcOff, int len) {
		copyArray(scratchArray, 0, keys, srcOff, len);
		copyArray(scratchArray, 0, values, srcOff, len);
	}

	/**
	 * Writes one slot without changing count, so the caller keeps count and the null-past-count
	 * rule in step.
	 */
	final void copyEntry(EntrySnapshot<K, V> entry, int index) {
		keys[index] = entry.key;
		values[index] = entry.value;
	}

	@Override
	final void setEntry(K key, V value, int index) {
		keys[index] = key;
		values[index] = value;
	}

	@Override
	Map.Entry<K, V> entryAt(int index) {
		return new EntrySnapshot<K, V>(keys[index], values[index]);
	}

	/*
	 * Optimized append method.
	 */
	@Override
	boolean append(K key, V value) {
		assertValuesValid();
		// A full block is left unchanged and reports false: with blockSize 4 and count 4, for
		// example, nothing is written.
		if (count >= values.length)
			return false;
		keys[count] = key;
		values[count] = value;
		count++;
		endValuesAssert();
		return true;
	}

	@Override
	void copyFrom(Block<K, ?> srcBlock) {
		// Slots past the new count are nulled first: copying a 4-entry source into a block holding
		// 6 clears slots 4 and 5.
		if (count > srcBlock.count)
			clearRange(srcBlock.count, count - srcBlock.count);
		count = srcBlock.count;
		level = srcBlock.level;
		ValueBlock<K, ?> src = (ValueBlock<K, ?>) srcBlock;
		src.assertValuesValid();
		copyArray(src.keys, 0, keys, 0, count);
		copyArray(src.values, 0, values, 0, count);
		endValuesAssert();
	}

	/*
	 * Delete entry at searchIndex.
	 */
	@Override
	void removeAt(int searchIndex) {
		// The super call shifts both arrays through shiftValues and decrements count. Its
		// checks cover keys only, so the last value slot is nulled before the full values check.
		super.removeAt(searchIndex);
		values[count] = null; // leave no debris
		endValuesAssert();
	}

	@Override
	void appendAll(Block<K, ?> srcBlock) {
		assertValuesValid();
		srcBlock.assertValid();
		ValueBlock<K, V> src = (ValueBlock<K, V>) srcBlock;
		// No capacity check is made here: count + src.count must not exceed the array length, or
		// arraycopy throws.
		copyArray(src.keys, 0, keys, count, src.count);
		copyArray(src.values, 0, values, count, src.count);
		count += src.count;
		endValuesAssert();
	}

	@Override
	@SuppressWarnings("unchecked")
	void redistribute(Block<K, ?> srcBlock, Block<K, ?> out2Block) {
		assertValid();
		srcBlock.assertValid();
		ValueBlock<K, V> src = (ValueBlock<K, V>) srcBlock;
		ValueBlock<K, V> out2 = (ValueBlock<K, V>) out2Block;

		// For example, with count 1 and src.count 5, half is 3 and moveCount is 2, so src slots
		// 0-1 come here (count 3) and slots 2-4 go to out2 (count 3); count must not exceed
		// src.count, or moveCount turns negative and arraycopy throws.
		int half = (count + src.count) / 2;
		if (half < 2)
			half = 2;
		int moveCount = half - count;
		copyArray(src.keys, 0, keys, count, moveCount);
		copyArray(src.values, 0, values, count, moveCount);
		int secondHalfSize = src.count - moveCount;
		copyArray(src.keys, moveCount, out2.keys, 0, secondHalfSize);
		copyArray(src.values, moveCount, out2.values, 0, secondHalfSize);
		count += moveCount;
		out2.count = secondHalfSize;
		out2.level = src.level;
		out2.inAirMap = src.inAirMap;
		assertTrue(out2.count >= 2);
		endAssert();
	}

	// //////////////////////////////////////////////////////////
	// ////////// Validation Methods //////////////////////////
	// //////////////////////////////////////////////////////////

	final void assertValuesValid() {
		if (ASSERTIONS_ENABLED) {
			if (checking)
				return;
			String error = validateValues();
			if (error != null)
				throw new RuntimeException(error);
			checking = true;
		}
	}

	final void endValuesAssert() {
		if (ASSERTIONS_ENABLED) {
			checking = false;
			assertValuesValid();
		}
	}

	public String validateValues() {
		// The key rules are checked first through Block.validate; a null or mismatched values
		// array returns at once because the loops below would index out of range.
		String error = super.validate();
		if (values == null) {
			return appendError(error, "values null");
		}
		if (keys.length != values.length) {
			return appendError(error,
					"keys[] different length="
							+ keys.length
							+ " than values[] length=" + values.length);
		}
		for (int i = 0; i < count; i++) {
			if (values[i] == null)
				error = appendError(error, "null value at: " + i
						+ " count=" + count);
		}
		for (int i = count; i < values.length; i++)
			if (values[i] != null)
				error = appendError(error, "non-null value at: " + i
						+ " count=" + count);
		return (error);
	}
}
