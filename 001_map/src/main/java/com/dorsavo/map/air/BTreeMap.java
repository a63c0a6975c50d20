/*
 * Implements a sorted, concurrent navigable map as a copy-on-write B-tree of leaf blocks (keys and
 * values) under branch blocks (each child's first key and the child). Writers take the tree's
 * write lock and copy every block on the root-to-leaf path. They apply the change to the copies,
 * queue the replaced blocks in the lock's leaf or branch buffer, and install a new root. Leaf
 * splits climb the copied path and may add a level; deletions merge with or borrow from the right
 * sibling, and a root left with one child is replaced by that child. Readers descend with
 * Block.search, which returns -(index+1) for a hit and the insertion point for a miss, and record
 * positions in a Cursor. Iterators cache one leaf and its version, and seek again from the last
 * key once that version changes.
 */
package com.dorsavo.map.air;

import com.dorsavo.map.view.DescendingKeySet;
import com.dorsavo.map.view.EntrySet;
import com.dorsavo.map.view.ConcurrentKeySet;
import com.dorsavo.map.view.DescendingMap;
import com.dorsavo.map.view.MapValues;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Copy-on-write B-tree map: updates copy the blocks along the path from the
 * root and recycle the old ones.
 */
class BTreeMap<K, V> extends AbstractNavigableMap<K, V> {
	/**
	 * System property names; ASSERTIONS_ENABLED is read once when the class loads, and
	 * Boolean.getBoolean makes it true only when the property holds "true".
	 */
	static final String ROOT_PROPERTY = "com.dorsavo.air.meta.air.tree";
	static final String ASSERTIONS_PROPERTY = ROOT_PROPERTY + ".assertions";
	static final boolean ASSERTIONS_ENABLED = Boolean.getBoolean(ASSERTIONS_PROPERTY);

	/**
	 * Set by checkValidity after a walk that found no error, and cleared by resetValidity, so
	 * repeated checks skip the walk until the next write.
	 */
	private boolean validated;

	static final String BLOCK_LENGTH_PROPERTY = "com.dorsavo.air.metatree.block.length";
	/**
	 * Maximum entries in a leaf (default 100); deleteFromBlock also compares merged sibling counts
	 * against it at branch levels.
	 */
	static final int blockLength = Integer.getInteger(BLOCK_LENGTH_PROPERTY, 100);
	/**
	 * Smallest count a non-last, non-root child may hold: 100 gives 25, and a block length of 6
	 * gives max(1, 2) = 2.
	 */
	static final int minLeafCount = Math.max(blockLength / 4, 2);
	static final String BRANCH_BLOCK_LENGTH_PROPERTY = "com.dorsavo.air.metatree.branch.block.length";
	/**
	 * Maximum children of a branch block before insertIntoBlock splits it (default 100).
	 */
	static final int branchBlockLength = Integer.getInteger(BRANCH_BLOCK_LENGTH_PROPERTY, 100);

	/**
	 * Gives each thread its own Cursor for this map; every user clears cursor.block in a finally
	 * block so the cached cursor holds no leaf between calls.
	 */
	private ThreadLocal<Cursor<K, V>> cursorCache = new ThreadLocal<Cursor<K, V>>() {
		public Cursor<K, V> newCursor() {
			return new Cursor<K, V>();
		}

		@Override
		public Cursor<K, V> initialValue() {
			return newCursor();
		}
	};

	/**
	 * Sources of new leaf blocks and per-level branch editors; leafBlocks also carries the
	 * comparator that comparator() returns.
	 */
	private final LeafBlocks<K, V> leafBlocks;
	private final BranchBlocks<K, V> branchBlocks;

	/**
	 * Replaced by every successful write; read under the read lock except in the *Unlocked
	 * methods, searchKey and findValueBelow.
	 */
	private Block<K, ?> root;
	/**
	 * Besides locking, it holds leafBuffer and branchBuffer, which receive every block that
	 * recycleBlock retires.
	 */
	TreeLock<K, V> lock;

	/**
	 * Written inside insertCell and deleteFromBlock, so callers read it before releasing the write
	 * lock; another writer could overwrite it afterwards.
	 */
	V lastValue; // previous value found by the last insert or delete

	/**
	 * A null comparator means compareKeys falls back to the keys' natural ordering.
	 */
	public BTreeMap() {
		this((Comparator) null);
	}

	public BTreeMap(Comparator<? super K> comparator) {
		this(comparator, true);
	}

	/**
	 * When hasValues is false, the leaves hold keys only, as a set's do.
	 */
	BTreeMap(Comparator<? super K> comparator, boolean hasValues) {
		// An empty map starts as one empty level-0 leaf, the shape isEmpty tests for.
		this.leafBlocks = new LeafBlocks<K, V>(blockLength, comparator, hasValues);
		this.branchBlocks = new BranchBlocks<K, V>(branchBlockLength, comparator);
		this.lock = new TreeLock<K, V>(branchBlocks, leafBlocks);
		this.root = leafBlocks.newBlock();
	}

	/**
	 * Passes a null comparator, so keys use natural ordering unless the argument is typed as a
	 * SortedMap and the next constructor is chosen.
	 */
	public BTreeMap(Map<K, V> map) {
		this(map, null, true);
	}

	public BTreeMap(SortedMap<K, V> map) {
		this(map, map.comparator(), true);
	}

	@SuppressWarnings("unchecked")
	BTreeMap(Map<K, V> map, Comparator<? super K> comparator, boolean hasValues) {
		this.leafBlocks = new LeafBlocks<K, V>(blockLength, comparator, hasValues);
		this.branchBlocks = new BranchBlocks<K, V>(branchBlockLength, comparator);
		this.lock = new TreeLock<K, V>(branchBlocks, leafBlocks);
		// Copying another BTreeMap clones its blocks directly under the source's read lock instead
		// of re-inserting each entry.
		if (map instanceof BTreeMap) { // fast copy
			BTreeMap<K, V> treeMap = (BTreeMap<K, V>) map;
			treeMap.lock.readLock();
			this.root = copyBlocks(treeMap.root);
			treeMap.lock.readUnlock();
		} else {
			this.root = leafBlocks.newBlock();
			// Other maps are filled entry by entry through putChecked without locking, since this
			// map is still being constructed; a null value throws NullPointerException.
			for (Map.Entry<K, V> e : map.entrySet())
				putChecked(e.getKey(), e.getValue());
		}
	}

	final int rootLevel() {
		return root.level;
	}

	final int rootCount() {
		return root.count;
	}

	final void pauseLocks() {
		lock.beginDrain();
	}

	final void resumeLocks() {
		lock.endDrain();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Block<K, ?> copyBlocks(Block<K, ?> block) {
		if (block.level == 0) {
			// leaf: copy the entries directly
			Block<K, V> blk = leafBlocks.newBlock();
			blk.copyFrom(block);
			return blk;
		}

		// branch: copy each child subtree into a new branch block of the same level
		BlockEditor editor = branchBlocks.editorAt(block.level);
		Block<K, Block<K, ?>> blk = (Block<K, Block<K, ?>>) block;
		for (int i = 0; i < block.count; ++i) {
			Block<K, ?> newChildCopy = copyBlocks(blk.valueAt(i));
			editor.insertAt(block.keyAt(i), newChildCopy, i);
		}
		return editor;
	}

	@Override
	public Comparator<? super K> comparator() {
		return leafBlocks.comparator;
	}

	@Override
	public final V insert(K key, V value) {
		// insertCell rebuilds the whole path from the root; resetValidity then validates the new
		// tree when assertions are enabled, and lastValue (the previous value, or null) is read
		// before unlocking.
		lock.writeLock();
		try {
			root = insertCell(key, null, false, value, root, false, false);
			resetValidity();
			return lastValue;
		} finally {
			lock.writeUnlock();
		}
	}

	@Override
	public final V putIfAbsent(K key, V value) {
		lock.writeLock();
		try {
			// With only set, a present key keeps its value and that value is returned; an absent
			// key is inserted and null is returned.
			root = insertCell(key, null, false, value, root, true, false);
			return lastValue;
		} finally {
			lock.writeUnlock();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean remove(Object key, Object value) {
		// deleteFromBlock removes only when the stored value equals the argument; a null argument
		// matches any value, and the result is true only when an entry was removed.
		return deleteEntry((K) key, (V) value) != null;
	}

	@Override
	public final boolean replace(K key, V oldValue, V newValue) {
		lock.writeLock();
		try {
			if ((oldValue == null) || (newValue == null))
				throw new NullPointerException();
			root = insertCell(key, oldValue, true, newValue, root, false, false);
			return lastValue != null;
		} finally {
			lock.writeUnlock();
		}
	}

	@Override
	public final V replace(K key, V value) {
		if (value == null)
			throw new NullPointerException();
		lock.writeLock();
		try {
			// With replace set, an absent key is not inserted and null is returned; a present key
			// gets the new value and its old value is returned.
			root = insertCell(key, null, false, value, root, false, true /* replace */);
			return lastValue;
		} finally {
			lock.writeUnlock();
		}
	}

	/**
	 * Takes no lock; the Map constructor uses it while the object is not yet shared.
	 */
	final V putChecked(K key, V value) {
		if (value == null)
			throw new NullPointerException();
		root = insertCell(key, null, false, value, root, false, false);
		return lastValue;
	}

	@SuppressWarnings("rawtypes")
	private final Block<K, ?> insertCell(K key, V oldValueTest, boolean checkOldValue, V value, Block<K, ?> block,
			boolean only, boolean replace) {
		// Copies the root into a fresh block of its level; insertIntoBlock writes into this copy
		// and copies each block further down the path the same way.
		Block<K, ?> blockCopy = blockAtLevel(block.level);
		blockCopy.copyFrom(block);
		lastValue = null;
		Block<K, ?> split = insertIntoBlock(key, oldValueTest, checkOldValue, value, block, blockCopy, only, replace);
		if (split == null)
			return blockCopy;

		// the root split: grow the tree by one level
		BlockEditor editor = branchBlocks.editorAt(block.level + 1);
		editor.linkChildren(blockCopy, split);
		return editor;
	}

	/**
	 * Insert a key and value into the subtree at block, writing the changes into
	 * blockCopy.
	 * <p>
	 * Returns the new right sibling when blockCopy had to be split, else null.
	 */
	// caller holds the write lock
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Block<K, ?> insertIntoBlock(K key, V oldValueTest, boolean checkOldValue, V value,
			Block<K, ?> block, Block<K, ?> blockCopy, boolean only, boolean replace) {
		// The original block is queued for recycling at once, but it is still read below to find
		// and copy the child on the path.
		int level = block.level;
		recycleBlock(block);
		if (level > 0) {
			// descend into the child whose range covers key
			int off = block.search(key);
			if (off < 0)
				off = -off - 1 + 1;
			Block<K, ?> blockChild0 = block.childAt(off - 1);
			Block<K, ?> blockChild1 = blockAtLevel(blockChild0.level);
			blockChild1.copyFrom(blockChild0);

			Block<K, ?> result = insertIntoBlock(key, oldValueTest, checkOldValue, value, blockChild0, blockChild1, only,
					replace);
			Block tmp = blockCopy;
			// The copied branch now points at the copied child, so the new path replaces the old
			// one once the root is swapped.
			tmp.setValue(blockChild1, off - 1);
			if (result == null)
				return null;
			// the child split: add its new right sibling to this block
			K splitKey = result.keyAt(0);
			// The new sibling's first key must not yet be in this branch, so search returns a
			// non-negative insertion point.
			int splitOff = blockCopy.search(splitKey);
			checkAssertion(splitOff >= 0);
			BlockEditor editor = branchBlocks.editorAt(level);
			// A full branch splits into a new editor at its level, which is returned so the
			// parent, or insertCell at the root, adds it.
			if (blockCopy.count == branchBlockLength) {
				tmp.splitInto(editor, splitKey, result, splitOff);
				return editor;
			}
			tmp.insertAt(splitKey, result, splitOff);
			return null;
		}

		Block<K, V> leaf = (Block<K, V>) blockCopy;
		// In the leaf a negative result is a hit at -off - 1; otherwise off is where the key would
		// be inserted.
		int off = leaf.search(key);
		lastValue = null;
		if (off < 0) { // key present
			V oldValue = leaf.valueAt(-off - 1);
			// Compare-and-set test: on a mismatch nothing is written and lastValue stays null.
			if (checkOldValue && !oldValue.equals(oldValueTest))
				return null;
			lastValue = oldValue;
			if (only) {
				return null; // only insert if absent
			}
			leaf.setValue(value, -off - 1);
			return null;
		}
		if (replace) {
			return null; // only replace if present
		}
		// A leaf below blockLength takes the key in place; a full leaf is split into a new right
		// sibling that carries the new entry on one side.
		if (leaf.count < blockLength) {
			leaf.insertAt(key, value, off);
			return null;
		}
		// else split leaf...
		Block<K, V> newBlock = leafBlocks.newBlock();
		leaf.splitInto(newBlock, key, value, off);
		return newBlock;
	}

	Block<K, ?> blockAtLevel(int level) {
		// Level 0 needs a new leaf; higher levels take a branch editor for that level.
		return level == 0 ? leafBlocks.newBlock() : branchBlocks.editorAt(level);
	}

	@SuppressWarnings("unchecked")
	void recycleBlock(Block<K, ?> block) {
		// Routes the retired block by level into the lock's leaf or branch buffer.
		if (block.level == 0) {
			lock.leafBuffer.add((Block<K, V>) block);
		} else {
			lock.branchBuffer.add(block);
		}
	}

	@Override
	public V removeKey(K key) {
		return deleteEntry(key, null);
	}

	/**
	 * Takes the write lock, deletes key (only if its value matches when value is non-null), and
	 * returns the removed value or null.
	 */
	public V deleteEntry(K key, V value) {
		lock.writeLock();
		try {
			lastValue = null;
			Block<K, ?> confirmedBlock = deleteFromBlock(key, value, root, null);
			// A null result means the key was absent and nothing was copied, so the current root
			// stays.
			if (confirmedBlock == null)
				return null;
			if ((confirmedBlock.level > 0) && (confirmedBlock.count == 1)) {
				// only one child left: it becomes the root
				root = confirmedBlock.childAt(0);
				recycleBlock(confirmedBlock);
			} else
				root = confirmedBlock;
			return lastValue;
		} finally {
			lock.writeUnlock();
		}
	}

	/**
	 * Same as deleteEntry without locking or a result; pollFirstEntry and pollLastEntry call it
	 * while holding the write lock.
	 */
	void deleteKey(K key) {
		lastValue = null;
		Block<K, ?> confirmedBlock = deleteFromBlock(key, null, root, null);
		if (confirmedBlock == null)
			return;
		if ((confirmedBlock.level > 0) && (confirmedBlock.count == 1)) {
			// only one child left: it becomes the root
			root = confirmedBlock.childAt(0);
			recycleBlock(confirmedBlock);
		} else
			root = confirmedBlock;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Block<K, ?> deleteFromBlock(K key, V deleteValue, Block<K, ?> block,
			Block<K, ?> rightSibling) {
		if (block.level == 0) {
			Block<K, V> blk = (Block<K, V>) block;
			int off = blk.search(key);
			// A non-negative result is an insertion point, so the key is absent.
			if (off >= 0)
				return null;
			int valIdx = -off - 1;
			Block<K, V> blockCopy = leafBlocks.newBlock();
			blockCopy.copyFrom(blk);
			recycleBlock(blk);

			V value = blockCopy.valueAt(valIdx);
			// With no value to test (or a null stored value) the entry is removed unconditionally;
			// otherwise only an equal value is removed. The copy is returned either way.
			if ((deleteValue == null)
					|| (value == null)
					|| (value == deleteValue)
					|| value.equals(deleteValue)) {
				blockCopy.removeAt(valIdx);
				lastValue = value;
			}
			return blockCopy;
		}

		int off = block.search(key);
		// Same child mapping as insertIntoBlock: a hit at i and a miss with insertion point i + 1
		// both pick child i.
		if (off < 0)
			off = -off - 1 + 1; // descend like insert
		if (off == 0) // sub-block not found -- search for child failed
			fail("off==0 after find() in branchCell");

		Block blRightChild = null;
		// The child at off - 1 has a right sibling unless it is the last child; both must sit one
		// level below this block.
		if (block.count != off) {
			blRightChild = (Block) block.valueAt(off);
			if (blRightChild.level != (block.level - 1)) {
				validityError();
				fail("blRightChild.level != bl.level - 1: blRightChild=" + blRightChild + " bl=" + block);
			}
		}
		Block blChild = (Block) block.valueAt(off - 1);
		if (blChild.level != (block.level - 1)) {
			validityError();
			fail("blChild.level != bl.level - 1: blChild=" + blChild + " bl=" + block);
		}
		Block confirmedBlock = deleteFromBlock(key, deleteValue, blChild, blRightChild);
		if (confirmedBlock == null)
			return null;
		// This branch is copied only after the child reports a change.
		BlockEditor tmp = branchBlocks.editorAt(block.level);
		tmp.copyFrom(block);

		if (blRightChild != null) {
			// Example with blockLength 100: a 30-entry child and a 60-entry sibling hold 90, so
			// the sibling's entries are appended and its slot at off is removed.
			if ((confirmedBlock.count + blRightChild.count) <= blockLength) { // absorb
				// remove the right block...
				tmp.removeAt(off);
				confirmedBlock.appendAll(blRightChild);
				recycleBlock(blRightChild);
			} else if (confirmedBlock.count < minLeafCount) {
				// move entries over from the right sibling
				Block newBlock = blockAtLevel(blRightChild.level);
				confirmedBlock.redistribute(blRightChild, newBlock);
				tmp.setKey(newBlock.keyAt(0), off);
				tmp.setValue(newBlock, off);
				recycleBlock(blRightChild);
			}
		}

		// An emptied child is recycled and an entry is dropped from the copied branch; otherwise
		// the copy points at the rebuilt child at off - 1.
		if (confirmedBlock.count == 0) { // confirmedBlock is now empty: remove from bl
			tmp.removeAt(tmp.count - 1);
			recycleBlock(confirmedBlock);
		} else {
			tmp.setValue(confirmedBlock, off - 1);
		}
		recycleBlock(block);
		return tmp;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public V get(Object key) {
		try {
			lock.readLock();
			Block block = root;
			while (true) {
				int off = block.search(key);
				if (block.level == 0)
					return off < 0 ? (V) block.valueAt(-off - 1) : null;
				// else: descend to find leaf
				if (off < 0)
					off = -off;
				int thisLevel = block.level;
				block = block.childAt(off - 1);
				// Each child must be exactly one level below its parent; any other level aborts
				// the lookup.
				if (thisLevel != (block.level + 1)) {
					throw new RuntimeException("thisLevel != block.level - 1: " + thisLevel + " " + block.level);
				}
			}
		} finally {
			lock.readUnlock();
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final EntrySnapshot<K, V> findEntryAbove(K key, boolean strict) {
		Cursor<K, V> cursor = cursorCache.get();
		try {
			lock.readLock();
			if (!seekInBlock(key, root, cursor, strict))
				return null;
			return cursor.entry();
		} finally {
			lock.readUnlock();
			cursor.block = null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final K findKeyAbove(K key, boolean strict) {
		// Takes its cursor from CursorCache.cursors rather than this map's cursorCache; the key is
		// read from the leaf before the lock is released.
		Cursor<K, V> cursor = (Cursor<K, V>) CursorCache.cursors.get();
		try {
			lock.readLock();
			if (!seekInBlock(key, root, cursor, strict))
				return null;
			return cursor.block.keys[cursor.index];
		} finally {
			lock.readUnlock();
			cursor.block = null;
		}
	}

	// get a single key without locking
	@SuppressWarnings("unchecked")
	public final K searchKey(K key, boolean inclusive) {
		Cursor<K, V> cursor = (Cursor<K, V>) CursorCache.cursors.get();
		try {
			if (!seekInBlock(key, root, cursor, inclusive))
				return null;
			return cursor.block.keys[cursor.index];
		} finally {
			cursor.block = null;
		}
	}

	/**
	 * The *Unlocked variants take no lock, so the caller decides whether the root may change
	 * during the seek.
	 */
	public final EntrySnapshot<K, V> findEntryAboveUnlocked(K key, boolean strict) {
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekInBlock(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.entry();
		} finally {
			cursor.block = null;
		}
	}

	public final V findValueAboveUnlocked(K key, boolean strict) {
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekInBlock(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.value();
		} finally {
			cursor.block = null;
		}
	}

	// forwards seeks at or above key, backwards at or below it
	boolean seek(K key, Cursor<K, V> cursor, boolean inclusive, boolean forwards) {
		return forwards ? seekInBlock(key, root, cursor, inclusive) : seekBelow(key, root, cursor, inclusive);
	}

	/**
	 * Positions the cursor at the first entry at or above key (strictly above
	 * when strict), descending from block.
	 */
	@SuppressWarnings("unchecked")
	boolean seekInBlock(K key, Block<K, ?> block, Cursor<K, V> cursor, boolean strict) {
		int level = block.level;
		int idx = block.search(key);
		boolean found = idx < 0;
		if (found)
			idx = -idx - 1;
		if (level == 0) {
			if (found && strict)
				idx++;
			cursor.block = (Block<K, V>) block;
			cursor.index = idx;
			return idx < block.count;
		}
		// else descend:
		if (found)
			idx++;
		boolean result = seekInBlock(key, block.childAt(idx - 1), cursor, strict);
		if (result)
			return true;
		// The failed child was the last one here, so the caller must look further right.
		if (idx == block.count)
			return false;
		// else seek again at leftmost leaf of next child block:
		while (block.level > 0) {
			block = block.childAt(idx);
			idx = 0;
		}
		cursor.block = (Block<K, V>) block;
		cursor.index = 0;
		return true;
	}

	@Override
	@SuppressWarnings("unused")
	public final EntrySnapshot<K, V> findEntryBelow(K key, boolean strict) {
		lock.readLock();
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekBelow(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.entry();
		} finally {
			cursor.block = null;
			lock.readUnlock();
		}
	}

	@SuppressWarnings("unused")
	public final EntrySnapshot<K, V> findEntryBelowUnlocked(K key, boolean strict) {
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekBelow(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.entry();
		} finally {
			cursor.block = null;
		}
	}

	@Override
	@SuppressWarnings("unused")
	public final K findKeyBelow(K key, boolean strict) {
		lock.readLock();
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekBelow(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.block.keys[cursor.index];
		} finally {
			cursor.block = null;
			lock.readUnlock();
		}
	}

	@SuppressWarnings("unused")
	public final K findKeyBelowUnlocked(K key, boolean strict) {
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekBelow(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.block.keys[cursor.index];
		} finally {
			cursor.block = null;
		}
	}

	@SuppressWarnings("unused")
	public final V findValueBelow(K key, boolean strict) {
		Cursor<K, V> cursor = cursorCache.get();
		try {
			if (!seekBelow(key, root, cursor, strict))
				return null;
			if (cursor.index < 0)
				throw new RuntimeException();
			return cursor.value();
		} finally {
			cursor.block = null;
		}
	}

	@SuppressWarnings("unused")
	public final boolean seekFrom(K key, Cursor<K, V> cursor, boolean strict) {
		return seekBelow(key, root, cursor, strict);
	}

	/**
	 * Positions the cursor at the last entry below key (at key itself when not
	 * strict and present), descending from block.
	 */
	@SuppressWarnings("unchecked")
	private final boolean seekBelow(K key, Block<K, ?> block, Cursor<K, V> cursor, boolean strict) {
		int level = block.level;
		int idx = block.search(key);
		boolean found = idx < 0;
		if (found)
			idx = -idx - 1;
		if (level == 0) {
			int leafIdx = !strict && found ? idx : idx - 1;
			cursor.block = (Block<K, V>) block;
			cursor.index = leafIdx;
			// An empty leaf (the empty map's root) reports no entry.
			return leafIdx >= 0 && block.count != 0;
		}
		// else descend:
		if (found)
			idx++;
		boolean result = seekBelow(key, block.childAt(idx - 1), cursor, strict);
		if (result)
			return true;
		if (idx == 0)
			return false;
		// else seek again at rightmost leaf of previous child block:
		idx--;
		if (idx == 0)
			return false;
		// Steps to the previous child, then keeps taking the last child (index count - 1) down to
		// a leaf and ends on that leaf's last entry.
		while (block.level > 0) {
			if (idx == 0)
				throw new RuntimeException("previous");
			--idx;
			block = block.childAt(idx);
			idx = block.count;
		}
		cursor.block = (Block<K, V>) block;
		cursor.index = idx - 1;
		return true;
	}

	@Override
	public int size() {
		lock.readLock();
		try {
			long count = countEntries(root);
			return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
		} finally {
			lock.readUnlock();
		}
	}

	private long countEntries(Block<K, ?> block) {
		if (block.level > 0) {
			long count = 0;
			for (int i = 0; i < block.count; ++i)
				count += countEntries(block.childAt(i));
			return count;
		}
		return block.count;
	}

	@Override
	public boolean isEmpty() {
		lock.readLock();
		try {
			return (root.level == 0) && (root.count == 0);
		} finally {
			lock.readUnlock();
		}
	}

	@Override
	public V put(K key, V value) {
		return insert(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		// Null keys are rejected before any lock is taken.
		if (key == null)
			throw new NullPointerException();
		return removeKey((K) key);
	}

	@Override
	public void clear() {
		lock.writeLock();
		try {
			leafBlocks.clear();
			branchBlocks.clear();
			root = leafBlocks.newBlock();
		} finally {
			lock.writeUnlock();
		}
	}

	// sorted navigation

	@Override
	public Entry<K, V> lowerEntry(K key) {
		return findEntryBelow(key, true);
	}

	@Override
	public K lowerKey(K key) {
		return findKeyBelow(key, true);
	}

	@Override
	public Entry<K, V> floorEntry(K key) {
		return findEntryBelow(key, false);
	}

	@Override
	public K floorKey(K key) {
		return findKeyBelow(key, false);
	}

	@Override
	public Entry<K, V> ceilingEntry(K key) {
		return findEntryAbove(key, false);
	}

	@Override
	public K ceilingKey(K key) {
		return findKeyAbove(key, false);
	}

	@Override
	public Entry<K, V> higherEntry(K key) {
		return findEntryAbove(key, true);
	}

	@Override
	public K higherKey(K key) {
		return findKeyAbove(key, true);
	}

	@Override
	public Entry<K, V> firstEntry() {
		lock.readLock();
		try {
			// navigate from root to leftmost leaf block:
			Block<K, ?> block = root;
			while (block.level > 0) {
				if (block.count == 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(0);
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			@SuppressWarnings("unchecked")
			Block<K, V> leaf = (Block<K, V>) block;
			return leaf.entryAt(0);
		} finally {
			lock.readUnlock();
		}
	}

	/**
	 * Get the value of the lowest entry, or null when the map is empty.
	 */
	public V firstValue() {
		lock.readLock();
		try {
			// navigate from root to leftmost leaf block:
			@SuppressWarnings("unchecked")
			Block<K, V> block = (Block<K, V>) root;
			for (int i = 0; i < root.level; ++i) {
				if (block.count == 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				@SuppressWarnings("unchecked")
				Block<K, V> leaf = (Block<K, V>) block.childAt(0);
				block = leaf;
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			return block.valueAt(0);
		} finally {
			lock.readUnlock();
		}
	}

	@SuppressWarnings("unchecked")
	Block<K, V> firstLeaf() {
		lock.readLock();
		try {
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				if (block.count == 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(0);
			}
			if (block.count == 0 && block.level != 0)
				throw new RuntimeException("Map corrupted: branch is empty");
			return (Block<K, V>) block;
		} finally {
			lock.readUnlock();
		}
	}

	@SuppressWarnings("unchecked")
	Block<K, V> lastLeaf() {
		lock.readLock();
		try {
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				int lastIdx = block.count - 1;
				if (lastIdx < 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(lastIdx);
			}
			if (block.count == 0 && block.level != 0)
				throw new RuntimeException("Map corrupted: branch is empty");
			return (Block<K, V>) block;
		} finally {
			lock.readUnlock();
		}
	}

	@Override
	public Entry<K, V> lastEntry() {
		lock.readLock();
		try {
			return lastEntryUnlocked();
		} finally {
			lock.readUnlock();
		}
	}

	/**
	 * The caller must hold the lock; lastEntry wraps it with the read lock.
	 */
	Entry<K, V> lastEntryUnlocked() {
		// navigate from root to rightmost leaf block:
		Block<K, ?> block = root;
		for (int i = 0; i < root.level; ++i) {
			int lastIdx = block.count - 1;
			if (lastIdx < 0)
				throw new RuntimeException("tree corrupted: empty branch block");
			block = block.childAt(lastIdx);
		}
		if (block.count == 0) {
			if (block.level != 0)
				throw new RuntimeException("Map corrupted: branch is empty");
			return null;
		}
		@SuppressWarnings("unchecked")
		Block<K, V> leaf = (Block<K, V>) block;
		return leaf.entryAt(block.count - 1);
	}

	/**
	 * Get the value of the highest entry, or null when the map is empty.
	 */
	public V lastValue() {
		lock.readLock();
		validityError();
		try {
			// navigate from root to rightmost leaf block:
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				int lastIdx = block.count - 1;
				if (lastIdx < 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(lastIdx);
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			@SuppressWarnings("unchecked")
			Block<K, V> leaf = (Block<K, V>) block;
			return leaf.valueAt(block.count - 1);
		} finally {
			lock.readUnlock();
		}
	}

	@Override
	public Entry<K, V> pollFirstEntry() {
		lock.writeLock();
		try {
			// navigate from root to leftmost leaf block
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				if (block.count == 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(0);
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			@SuppressWarnings("unchecked")
			Entry<K, V> result = ((Block<K, V>) block).entryAt(0);
			deleteKey(result.getKey());
			return result;
		} finally {
			lock.writeUnlock();
			resetValidity();
		}
	}

	@Override
	public Entry<K, V> pollLastEntry() {
		lock.writeLock();
		try {
			// find last block...
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				int lastIdx = block.count - 1;
				if (lastIdx < 0)
					throw new RuntimeException("Map corrupted: empty branch block");
				block = block.childAt(lastIdx);
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			@SuppressWarnings("unchecked")
			Entry<K, V> result = ((Block<K, V>) block).entryAt(block.count - 1);
			deleteKey(result.getKey());
			return result;
		} finally {
			lock.writeUnlock();
			resetValidity();
		}
	}

	@Override
	public K firstKey() {
		lock.readLock();
		try {
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				if (block.count == 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(0);
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			return block.keys[0];
		} finally {
			lock.readUnlock();
		}
	}

	@Override
	public K lastKey() {
		lock.readLock();
		try {
			// navigate from root to rightmost leaf block:
			Block<K, ?> block = root;
			for (int i = 0; i < root.level; ++i) {
				int lastIdx = block.count - 1;
				if (lastIdx < 0)
					throw new RuntimeException("tree corrupted: empty branch block");
				block = block.childAt(lastIdx);
			}
			if (block.count == 0) {
				if (block.level != 0)
					throw new RuntimeException("Map corrupted: branch is empty");
				return null;
			}
			return block.keys[block.count - 1];
		} finally {
			lock.readUnlock();
		}
	}

	// the view caches are fields of the superclass, created lazily

	@Override
	public ConcurrentNavigableMap<K, V> descendingMap() {
		// Each view is created on first use and cached; keySet and navigableKeySet share one
		// field, so they return the same object.
		return (descendingMapView != null) ? descendingMapView
				: (descendingMapView = new DescendingMap<K, V>(this));
	}

	@Override
	public NavigableSet<K> keySet() {
		return (navigableKeySetView != null) ? navigableKeySetView : (navigableKeySetView = new KeySetView(this));
	}

	@Override
	public NavigableSet<K> navigableKeySet() {
		return (navigableKeySetView != null) ? navigableKeySetView : (navigableKeySetView = new KeySetView(this));
	}

	@Override
	public NavigableSet<K> descendingKeySet() {
		return (descendingKeySetView != null) ? descendingKeySetView
				: (descendingKeySetView = new DescendingKeySetView(this));
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return (entrySetView != null) ? entrySetView
				: (entrySetView = new EntrySetView(this));
	}

	@Override
	public Collection<V> values() {
		return (valuesView != null) ? valuesView
				: (valuesView = new ValuesView(this));
	}

	/**
	 * The key view ascends through KeyIterator; the other views below pair in the same way with
	 * their own iterators.
	 */
	private final class KeySetView extends ConcurrentKeySet<K, V> {
		public KeySetView(BTreeMap<K, V> tree) {
			super(tree);
		}

		@Override
		public Iterator<K> iterator() {
			return new KeyIterator();
		}
	}

	private final class DescendingKeySetView extends DescendingKeySet<K, V> {
		public DescendingKeySetView(BTreeMap<K, V> tree) {
			super(tree);
		}

		@Override
		public Iterator<K> iterator() {
			return new DescendingKeyIterator();
		}
	}

	private final class EntrySetView extends EntrySet<K, V> {
		EntrySetView(BTreeMap<K, V> tree) {
			super(tree);
		}

		@Override
		public Iterator<Entry<K, V>> iterator() {
			return new EntryIterator();
		}
	}

	private final class ValuesView extends MapValues<K, V> {
		ValuesView(BTreeMap<K, V> tree) {
			super(tree);
		}

		@Override
		public Iterator<V> iterator() {
			return new ValueIterator();
		}
	}

	private final class KeyIterator extends BaseIterator<K> {
		KeyIterator() {
			super(BTreeMap.this, true);
		}

		@Override
		public final K next() {
			// Fast path: serves the cached leaf while its version still equals the one recorded by
			// advance; a changed version falls through to a fresh seek.
			if (index < block.count) {
				K result = block.keys[index];
				++index;
				if (block.version == expectedModCount)
					return key = result;
			}

			// advance positions on the first key strictly after the last one returned;
			// incrementing index then consumes it, so the next call reads the entry after it.
			if (advance(true)) { // block changed: seek again from the last key
				++index;
				return key;
			}

			throw new NoSuchElementException();
		}
	}

	private final class DescendingKeyIterator extends BaseIterator<K> {
		DescendingKeyIterator() {
			super(BTreeMap.this, false);
		}

		@Override
		public final boolean hasNext() {
			// The cursor is still valid while index has not dropped below 0 and the leaf's version
			// is unchanged.
			return (index >= 0 && block.version == expectedModCount) || advance(true);
		}

		@Override
		public final K next() {
			// Reads backwards; on a version change index is restored and advance seeks strictly
			// below the last key instead.
			if (index >= 0) {
				K result = block.keys[index];
				--index;
				if (block.version == expectedModCount)
					return key = result;
				else
					++index;
			}

			if (advance(true)) {
				--index;
				return key;
			}

			throw new NoSuchElementException();
		}
	}

	private final class EntryIterator extends BaseIterator<Entry<K, V>> {
		EntryIterator() {
			super(BTreeMap.this, true);
		}

		/**
		 * Return a snapshot of the next entry.
		 * 
		 * @return entry
		 */
		@SuppressWarnings("unchecked")
		public final EntrySnapshot<K, V> nextEntry() {
			// The key and value are read before the version check, and index is undone when the
			// check fails so the seek starts from the last good key.
			if (index < block.count) {
				K k = block.keys[index];
				V v = block.valueAt(index);
				++index;
				if (block.version == expectedModCount) {
					return new EntrySnapshot<K, V>((key = k), v);
				}
				--index;
			}
			// After advance, key and value hold the newly found entry, which is returned as a
			// snapshot.
			if (advance(true)) {
				++index;
				return new EntrySnapshot<K, V>(key, value);
			}

			throw new NoSuchElementException();
		}

		@Override
		public Entry<K, V> next() {
			return nextEntry();
		}
	}

	private final class ValueIterator extends BaseIterator<V> {
		ValueIterator() {
			super(BTreeMap.this, true);
		}

		@Override
		public final V next() {
			// Same scheme as EntryIterator, but also records key and value so a later seek starts
			// from this entry.
			if (index < block.count) {
				K k = block.keys[index];
				V v = block.valueAt(index);
				++index;
				if (block.version == expectedModCount) {
					key = k;
					value = v;
					return v;
				}
				--index;
			}
			if (advance(true)) {
				++index;
				return value;
			}
			throw new NoSuchElementException();
		}
	}

	/**
	 * Shared cursor state for the iterators: a leaf, a position in it, that leaf's version when
	 * read, and the last key for seeking again.
	 */
	private abstract class BaseIterator<E> implements Iterator<E> {
		protected BTreeMap<K, V> tree;
		protected Block<K, V> block;
		protected int index;
		// modCount of block when it was read; -1 forces a seek on first use
		protected long expectedModCount = -1;

		protected K key; // last key returned, used to seek again
		protected V value; // value of the last key
		protected boolean ascending;

		@SuppressWarnings("unchecked")
		BaseIterator(BTreeMap<K, V> tree, boolean ascending) {
			this.ascending = ascending;
			this.tree = tree;
			this.block = ascending ? tree.firstLeaf() : tree.lastLeaf();
			// Descending iterators start at the last index of the last leaf; on an empty map that
			// is -1.
			this.index = ascending ? 0 : block.count - 1;
			// start from a sentinel below or above all keys
			this.key = (ascending) ? (K) LowSentinel.INSTANCE : (K) HighSentinel.INSTANCE;
		}

		/**
		 * True while the cached leaf still has unread entries and is unchanged; otherwise a seek
		 * decides.
		 */
		public boolean hasNext() {
			return (index < block.count && block.version == expectedModCount) || advance(true);
		}

		/**
		 * Seek again from the last key and reload block, index, key and value.
		 * 
		 * @return true if an entry was found
		 */
		@SuppressWarnings("unchecked")
		protected boolean advance(boolean inclusive) {
			tree.lock.readLock();
			Cursor<K, V> cursor = (Cursor<K, V>) CursorCache.cursors.get();
			try {
				if (key == null)
					throw new RuntimeException();
				if (!tree.seek(key, cursor, inclusive, ascending)) {
					return false;
				}
				block = cursor.block;
				index = cursor.index;
				// The cursor, version, key and value are reloaded together so the fast path in
				// next reads a consistent leaf.
				expectedModCount = block.version;
				key = block.keys[index];
				value = block.valueAt(index);
				return true;
			} finally {
				cursor.block = null;
				tree.lock.readUnlock();
			}
		}

		/**
		 * Removes the last key returned through the map, which takes the write lock.
		 */
		public void remove() {
			tree.removeKey(key);
		}
	}

	/**
	 * Counts gathered while validating the tree.
	 */
	static final class ValidityStats {
		long blockCount;
		long entryCount;
		Object lastKey;

		@Override
		public String toString() {
			return "MT validityTest: blockCount=" + blockCount + " entries=" + entryCount
					+ " lastKey=" + lastKey;
		}
	}

	/**
	 * Does nothing unless the assertions system property was true when the class loaded.
	 */
	void checkAssertion(boolean b) {
		if (ASSERTIONS_ENABLED && !b)
			throw new RuntimeException();
	}

	static int counter = 0;

	/**
	 * When assertions are enabled, validate the tree once and throw on the first
	 * structural error found.
	 */
	final void checkValidity() {
		if (ASSERTIONS_ENABLED) {
			if (validated) { // already done
				return;
			}
			String error = validityError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			validated = true;
		}
	}

	/**
	 * Called after writes so that, with assertions enabled, each change is validated again.
	 */
	final void resetValidity() {
		if (ASSERTIONS_ENABLED) {
			validated = false;
			checkValidity();
		}
	}

	String validityError() {
		return validateTree(root, null);
	}

	String validityErrorWithStats(ValidityStats stats) {
		return validateTree(root, stats);
	}

	/**
	 * validate the entire tree below block
	 */
	private String validateTree(Block<K, ?> block, ValidityStats stats) {
		String error = validateSubtree(block, block.level, block.keys[0], null, block, false, stats);
		return error;
	}

	/**
	 * validate a block and its subtree, optionally updating the stats
	 * 
	 * @param block
	 * @param level
	 * @param lowKey
	 * @param highKey
	 * @param rootBlock
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String validateSubtree(Block<K, ?> block, int level, K lowKey, K highKey, Block<K, ?> rootBlock,
			boolean lastChild, ValidityStats stats) {
		String error = null;

		if (block.level != level)
			error = appendError(error, level, "MT validityTest: MetaTree block level mismatch: level=" + block.level
					+ " expectedLevel=" + level);

		K bottomKey = block.keyAt(0);
		// When the low bound is the low sentinel, the block must start with it; other non-null
		// bounds must equal the first key.
		if (lowKey == LowSentinel.INSTANCE && bottomKey != LowSentinel.INSTANCE)
			error = appendError(error, level, "expected -Infinity as first key");
		if (lowKey != LowSentinel.INSTANCE &&
				lowKey != null &&
				!bottomKey.equals(lowKey))
			error = appendError(error, level, "MT validityTest: first keys different: expected=" + lowKey + " "
					+ bottomKey);

		// minimum entry count for the block's position in the tree
		int minEntryCount = block == rootBlock ? block.level > 0 ? 2 : 0 :
				lastChild ? 1 :
						minLeafCount;

		// Minimum counts: a root branch needs 2 children, a root leaf may be empty, a last child
		// needs 1, and any other block needs minLeafCount.
		if (block.count < minEntryCount) {
			error = appendError(error, level, "MT validityTest: too-small block: " + block.count);
		}

		// Each key must be below the next one, and the last key below highKey; the low sentinel is
		// exempt.
		for (int i = 0; i < block.count; i++) {
			K key0 = block.keyAt(i);
			K key1 = i == block.count - 1 ? highKey : block.keyAt(i + 1);

			if (key1 != null &&
					key0 != LowSentinel.INSTANCE &&
					compareKeys(key0, key1) >= 0) {
				error = appendError(error, level, "MT validityTest: descending keys: entryCount=" + block.count
						+ " i=" + i + " key0=" + key0 + " key1=" + key1);
			}

			if (level > 0) {
				// A child's bounds are its separator key and the next separator (or the parent's
				// high bound); children of level 1 get a null low bound, so a leaf's first key is
				// not checked against its separator.
				String childError = validateSubtree(block.childAt(i), level - 1, level == 1 ? null : key0,
						key1, rootBlock, i == block.count - 1, stats);
				if (childError != null)
					error = appendError(error, level - 1, childError);
			}
		}
		// Only leaves add to the stats, so entryCount is the number of map entries.
		if (block.level == 0 && stats != null) {
			stats.entryCount += block.count;
			stats.blockCount++;
			stats.lastKey = block.keyAt(block.count - 1);
		}
		return error;
	}

	private void fail(String msg) {
		throw new RuntimeException(msg);
	}

	@SuppressWarnings("unused")
	private static void print(Object object) {
		System.out.println(object);
	}

	/**
	 * Appends one line prefixed by the thread name and 4 × (level + 1) spaces; for example, level
	 * 0 gives four spaces.
	 */
	private final static String appendError(String s, int level, Object error) {
		if (s == null)
			s = "";
		return s += "[" + Thread.currentThread().getName() + "]" + indent(level + 1) + error + "\n";
	}

	private static String indent(int level) {
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < level * 4; i++) {
			b.append(' ');
		}
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	int compareKeys(K a, K b) {
		Comparator<? super K> c = comparator();
		return c == null ? ((Comparable<K>) a).compareTo(b) : c.compare(a, b);
	}
}
