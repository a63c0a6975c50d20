/*
 * Index block for the levels above the leaves: each key is paired with a child block held in the
 * values array, which the constructor creates as a Block[]. linkChildren fills the editor with
 * exactly two children and sets its level one above them. compareKeys orders LowSentinel.INSTANCE
 * below every key, so slot 0 can hold it for the left child. validate adds the rule that the
 * sentinel sits nowhere but slot 0, and validateChildren checks that each value below count is a
 * Block.
 */
package com.dorsavo.map.air;

import java.util.Comparator;

/*
 * Implements the Index Block data structure.
 */
class BlockEditor<K, V> extends ValueBlock<K, Block<K, ?>> {

	BlockEditor(int height, int blockSize,
			Comparator<? super K> comparator) {
		// The values array is created as Block[], so childAt can return its slots with no cast.
		super(height, blockSize, comparator, new Block[blockSize]);
	}

	/*
	 * Links two child blocks. The first key is set to LowSentinel.INSTANCE.
	 */
	final void linkChildren(Block<K, ?> left, Block<K, ?> right) {
		left.assertValid();
		right.assertValid();
		count = 2;
		keys[0] = (K) LowSentinel.INSTANCE;
		values[0] = left;
		// Right's first key is its smallest, so keys[1] sorts above the sentinel in keys[0] and
		// the two keys stay ascending as validate requires.
		keys[1] = right.keys[0];
		values[1] = right;
		level = left.level + 1;
		comparator = left.comparator;
		endChildrenAssert();
	}

	@Override
	final Block<K, ?> childAt(int index) {
		return values[index];
	}

	// //////////////////////////////////////////////////////////
	// ////////// Validation Methods //////////////////////////
	// //////////////////////////////////////////////////////////

	@Override
	public String validate() {
		String error = super.validate();
		// Starts at 1 because slot 0 is the one place the sentinel may sit.
		for (int i = 1; i < count; i++) {
			if (keys[i] == LowSentinel.INSTANCE)
				error = appendError(error, "keys[i] == NegativeInfinity.NEGATIVE_INFINITY at: "
						+ i);
		}
		return error;
	}

	/*
	 * assert that just the child array entries are all the right type
	 */
	final void assertChildrenValid() {
		if (ASSERTIONS_ENABLED) {
			if (checking)
				return;
			String error = validateChildren();
			if (error != null)
				throw new RuntimeException(error);
			checking = true;
		}
	}

	final void endChildrenAssert() {
		if (ASSERTIONS_ENABLED) {
			checking = false;
			assertChildrenValid();
		}
	}

	public String validateChildren() {
		String error = super.validate();
		for (int i = 0; i < count; i++) {
			if (!(values[i] instanceof Block))
				error = appendError(error, "value not a block at i=" + i);
		}
		return error;
	}
}
