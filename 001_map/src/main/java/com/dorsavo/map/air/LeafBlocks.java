package com.dorsavo.map.air;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Allocator for blocks. Released blocks are kept in a pool when pooling is
 * on, and new blocks are constructed when the pool is empty or when
 * allocation by construction is configured.
 */
class LeafBlocks<K, V> implements Serializable {
	private static final long serialVersionUID = 8903020053232943920L;
	static final String ALLOCATOR_PROPERTY = Block.BLOCK_PROPERTY + ".allocator";
	static final String CONSTRUCTION_PROPERTY = ALLOCATOR_PROPERTY + ".allocate.by.construction";
	static final boolean ALLOCATE_BY_CONSTRUCTION = Boolean.getBoolean(CONSTRUCTION_PROPERTY);
	static final String ASSERTIONS_PROPERTY = ALLOCATOR_PROPERTY + ".assertions";
	static final boolean ASSERTIONS_ENABLED = Boolean.getBoolean(ASSERTIONS_PROPERTY);
	private static final boolean TRACE = false;

	/**
	 * Transient fields are null after deserialization; reset rebuilds them.
	 */
	protected transient BlockPool<K> blockPool = new BlockPool<K>();
	transient AtomicInteger createdCount = new AtomicInteger();
	transient AtomicInteger releasedCount = new AtomicInteger();
	Comparator<? super K> comparator;
	protected final int blockSize;
	private boolean hasValues;
	/**
	 * With pooling off, released blocks are cleared but not reused.
	 */
	boolean pooling = false;
	transient volatile long stampCounter;

	LeafBlocks(int blockSize, Comparator<? super K> comparator, boolean hasValues) {
		this.blockSize = blockSize;
		this.comparator = comparator;
		this.hasValues = hasValues;
		reset();
	}

	void reset() {
		stampCounter = 0;
		createdCount = new AtomicInteger();
		releasedCount = new AtomicInteger();
		blockPool = new BlockPool<K>();
		// Guarantees clear and clearRange have enough nulls for blocks of this size.
		Block.ensureScratch(blockSize);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		reset();
	}

	public boolean hasValues() {
		return hasValues;
	}

	void clear() {
		blockPool.reset();
	}

	/*
	 * Takes a leaf block (height 0).
	 */
	Block<K, V> newBlock() {
		return (Block<K, V>) takeBlock(0);
	}

	protected Block<?, ?> takeBlock(int height) {
		// In this mode every block is new and release does nothing.
		if (ALLOCATE_BY_CONSTRUCTION) {
			Block<K, ?> b = newBlock(height);
			b.level = height;
			b.count = 0;
			return b;
		}
		if (blockPool.count == 0)
			return newBlock(height);

		// Pooled blocks may have had any height, so it is reset. count is already 0 from the
		// clear at release.
		Block<K, ?> b = blockPool.blocks[--blockPool.count];
		blockPool.blocks[blockPool.count] = null;
		b.level = height;
		b.count = 0;

		return b;
	}

	protected Block<K, ?> newBlock(int height) {
		// Blocks without values hold keys only; the others hold a value, or a child block, per key.
		return hasValues ? new ValueBlock<K, Block<K, ?>>(height, blockSize,
				comparator) : new Block<K, V>(height, blockSize, comparator);
	}

	protected void releaseBlock(Block<K, ?> block) {
		if (!ALLOCATE_BY_CONSTRUCTION) {
			assertCondition(block != null, "block != null");
			if (pooling)
				blockPool.push(block);
			// Each release gives the block a new version value.
			block.version = ++stampCounter;
			block.inAirMap = false;
			block.clear();
		}
	}

	void putBlock(Block<K, V> block) {
		releaseBlock(block);
	}

	/**
	 * Unlike releaseBlock, blocks go into the pool whether or not pooling is set, and the stack is
	 * left empty.
	 */
	final void releaseStack(BlockPool<K> stack) {
		if (!ALLOCATE_BY_CONSTRUCTION) {
			for (int i = 0; i < stack.count; i++) {
				Block<?, ?> b = stack.blocks[i];
				b.version = ++stampCounter;
				b.inAirMap = false;
				b.clear();
			}
			blockPool.pushAll(stack);
		}
	}

	private static final void assertCondition(boolean condition, String conditionString) {
		if (ASSERTIONS_ENABLED && !condition)
			throw new RuntimeException(conditionString);
	}

	private final static void printDebug(Object message) {
		System.out.println(message);
	}
}
