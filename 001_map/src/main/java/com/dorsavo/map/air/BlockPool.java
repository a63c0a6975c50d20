package com.dorsavo.map.air;

import java.io.Serializable;

/**
 * Growable stack of blocks. push doubles the array when it is full, and pop nulls the slot it
 * vacates. pushAll moves every block of another stack onto this one and empties that stack.
 */
class BlockPool<K> implements Serializable {
	private static final long serialVersionUID = -6807903698483686656L;

	static final boolean CHECKING = true;
	Block<K, ?>[] blocks;
	int count;

	BlockPool() {
		blocks = new Block[1];
	}

	void reset() {
		blocks = new Block[1];
		count = 0;
	}

	final Block<K, ?> blockAt(int index) {
		return blocks[index];
	}

	final void push(Block<K, ?> block) {
		if (count >= blocks.length)
			grow(count << 1);
		blocks[count++] = block;
	}

	final Block<K, ?> pop() {
		// On an empty stack this indexes -1 and throws.
		Block<K, ?> b = blocks[--count];
		blocks[count] = null;
		return b;
	}

	final void pushAll(BlockPool<K> stack) {
		int n = stack.count;
		int m = count + n;
		// Grows to twice the combined count: for example, 3 held plus 5 incoming in an array of
		// length 4 gives length 16.
		if (m > blocks.length)
			grow(m << 1);
		final Block<K, ?>[] sourceArray = stack.blocks;
		for (int i = 0, dst = count; i < n; i++, dst++) {
			blocks[dst] = sourceArray[i];
			sourceArray[i] = null;
		}
		count = m;
		stack.count = 0;
	}

	private void grow(int newCount) {
		Block<K, ?>[] newBlocks = new Block[newCount];
		System.arraycopy(blocks, 0, newBlocks, 0, count);
		blocks = newBlocks;
	}
}
