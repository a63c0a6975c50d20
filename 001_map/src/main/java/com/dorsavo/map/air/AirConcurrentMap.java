package com.dorsavo.map.air;

import com.dorsavo.map.visitor.MapVisitor;
import com.dorsavo.map.visitor.ThreadedMapVisitor;
import com.dorsavo.map.visitor.Visitable;
import com.dorsavo.map.visitor.VisitableMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A NavigableMap that is implemented like an ordered collection of blocks, but is thread safe.
 */
public class AirConcurrentMap<K, V> extends AbstractNavigableMap<K, V>
		implements VisitableMap<K, V>, Serializable, Cloneable {

  private static final long serialVersionUID = 4772803132754533237L;

  private static final String PROPERTY_PREFIX = "com.dorsavo.airconcurrentmap";

  static final String ASSERTIONS_PROPERTY = PROPERTY_PREFIX + ".assertions";
  /**
   * Boolean.getBoolean reads the system property once, at class load; only the value "true", in
   * any case, turns on the checks in assertInvariant, so setting the property later has no effect.
   */
  private static final boolean ASSERTIONS_ENABLED = Boolean.getBoolean(ASSERTIONS_PROPERTY);

  static final String NOISY_PROPERTY = PROPERTY_PREFIX + ".noisy";
  private static final boolean NOISY_ENABLED = Boolean.getBoolean(NOISY_PROPERTY);
  static final String READ_LOCKS_PROPERTY = PROPERTY_PREFIX + ".read.locks";
  /**
   * When true, lockForUpdate takes the shared read lock and leaves the version alone. When false,
   * even lookups take the exclusive write lock and bump the version, which makes concurrent
   * iterators re-seek.
   */
  static final boolean READ_LOCKS_ENABLED = Boolean.getBoolean(READ_LOCKS_PROPERTY);

  static final String DEBUG_CHANGER_PROPERTY = PROPERTY_PREFIX + ".debug.concurrent.tree.changer";
  /**
   * Together with an installed changer, this lets debugChange run a test hook inside seek and
   * seekBlock.
   */
  static final boolean DEBUG_CHANGER_ENABLED = Boolean.getBoolean(DEBUG_CHANGER_PROPERTY);

  static final String BLOCK_LENGTH_PROPERTY = PROPERTY_PREFIX + ".block.length";

  static final String TEST_MODE_PROPERTY = PROPERTY_PREFIX + ".test.mode";

//  ---------------
//  | Constants
//  ---------------

  static final int DEFAULT_BLOCK_LENGTH = 512;
  /**
   * Floor applied by computeBlockLength; smaller configured lengths are raised to it.
   */
  static final int MIN_BLOCK_LENGTH = 5;

  static final boolean SKIP_CHECKS = false;
  static final int DEFAULT_LEAF_CAPACITY = 64;
  static final boolean TRACE_ENABLED = !SKIP_CHECKS;

  /**
   * Caps the key buffer of KeyBatchIterator, so one fill copies at most 256 keys.
   */
  static final int MAX_BLOCK_LENGTH = 256;
  static final int HALF_BLOCK_LENGTH = 128;
  static final boolean PRE_ALLOCATE = true;

  /**
   * Batch size for the copy-then-validate loops in RangeVisitor, VisitorIterator and
   * ThreadedVisitorIterator.visitBatched.
   */
  static final int SMALL_BLOCK_LENGTH = 64;

  /*============================================================================*/

  private static final boolean STRICT_ORDER = true;

  private static final boolean USE_FAST_PATH = !STRICT_ORDER;

  private static final boolean RETAIN_FREED = false;

  private static final boolean LOG_RETRIES = false;

  private static final boolean VERIFY_ON_WRITE = true;
  private static final long EPOCH_MILLIS = 1483257600000l;

  private static final int MAX_LEVELS = 5;

  static final boolean TEST_MODE = Boolean.getBoolean(TEST_MODE_PROPERTY);

  /**
   * Test mode forces the minimum length. Otherwise the block length property is read with 512 as
   * the default and then clamped from below; for example a property of 3 gives 5, and 1000 stays
   * 1000.
   */
  static int computeBlockLength() {
    int defaultBlockLength;
    if (TEST_MODE) {
      defaultBlockLength = MIN_BLOCK_LENGTH;
    }
    else {
      defaultBlockLength = Integer.getInteger(BLOCK_LENGTH_PROPERTY, DEFAULT_BLOCK_LENGTH);
    }
    if (defaultBlockLength < MIN_BLOCK_LENGTH) {
      defaultBlockLength = MIN_BLOCK_LENGTH;
    }
    return defaultBlockLength;
  }

  static final int BLOCK_LENGTH = computeBlockLength();

  static final String MAX_RETRIES_PROPERTY = PROPERTY_PREFIX + ".max.retries";

  // at this retry tryPut() holds the meta tree exclusively
  private static final int MAX_RETRIES = Integer.getInteger(MAX_RETRIES_PROPERTY, 2);
  private static final boolean ALLOW_SPLIT = true;

  private static final boolean SKIP_MERGE = false;

  static final boolean DEBUG_ITERATORS = false;

  /**
   * Each thread gets one Cursor, created on first use and then reused by every seek on that
   * thread. Callers reset cursor.block to null in finally blocks, so a block from one call is not
   * carried into the next.
   */
  static final ThreadLocal cursors = new ThreadLocal() {
    @SuppressWarnings("unchecked")
    public Cursor newState() {
      return new Cursor<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object initialValue() {
      return newState();
    }
  };

  /**
   * Created lazily inside visitDirect under the Recycler class lock; being static, it is shared by
   * every map instance.
   */
  private static volatile Recycler SHARED_RECYCLER;

  /**
   * Retry statistics, printed only when the noisy property is set. nextRetryReport doubles after
   * each report, so totals are printed at 1, 2, 4, 8 and so on.
   */
  private static long maxRetriesSeen = 0;
  private static long totalRetries = 0;
  private static long nextRetryReport = 1;

  /*============================================================================*/

//   Fields

  private final transient BTreeMap<K,Block<K,V>> metaTree;

  /**
   * First block of the chain, registered in the meta tree under LowSentinel.INSTANCE. Merges and
   * clear only ever drop its successors, so ascending walks, firstEntry and size can always start
   * here.
   */
  final transient Block<K,V> initialBlock;

  /**
   * Creates and frees blocks. Its blockSize is the capacity that decides whether update inserts in
   * place or splits, and whether mergeWithNext merges.
   */
  private final transient BlockFactory<K,V> blockFactory;

  /**
   * Test hook run by debugChange; set only through setDebugConcurrentTreeChanger.
   */
  private transient DebugConcurrentTreeChanger debugChanger;

  private transient Block<K,V> cachedBlock;

  /**
   * Set by readObject to the freshly built map, which readResolve then returns in place of the
   * deserialized instance.
   */
  private transient AirConcurrentMap<K,V> deserializedMap;

  /**
   * Null means keys are compared by their natural ordering, as compare() shows.
   */
  private final Comparator<? super K> comparator;

  static final boolean VALIDATE_ORDER = false;
  static final boolean VALIDATE_LINKS = false;

  /**
   * visitDirect hands maps with at least this many meta-tree entries to the shared Recycler
   * instead of walking the chain itself.
   */
  static final int SPLIT_THRESHOLD = 256;

  /*============================================================================*/

  public void setRetainFreedSpace(boolean b) {
    // Passes the flag straight to the block factory's pooling field. Blocks go back to the factory
    // through freeBlock, in mergeWithNext and clear.
    blockFactory.pooling = b;
  }

  /*============================================================================*/

  public static class Options {

    /**
     * Shared keys-only options, frozen at creation, so any setter call on this instance throws
     * IllegalArgumentException.
     */
    public static final Options DEFAULT_INSTANCE = new Options().setKeysOnly(true).setImmutable();

    /**
     * Once setImmutable has run, setKeysOnly and setLeafBlockLength throw, and nothing turns the
     * flag back off.
     */
    private boolean immutable;
    boolean keysOnly;
    int leafBlockLength;

    public Options() {
      immutable = false;
      keysOnly = false;
      leafBlockLength = DEFAULT_BLOCK_LENGTH;
    }

    /**
     * Package-private, so code outside this package cannot build a keys-only map through Options.
     * Returns this for chaining.
     */
    Options setKeysOnly(boolean keysOnly) {
      if (immutable) {
        throw new IllegalArgumentException("This instance of Options is immutable");
      }
      this.keysOnly = keysOnly;
      return this;
    }

    public Options setLeafBlockLength(int leafBlockLength) {
      if (immutable) {
        throw new IllegalArgumentException("This instance of Options is immutable");
      }
      this.leafBlockLength = leafBlockLength;
      return this;
    }

    public Options setImmutable() {
      this.immutable = true;
      return this;
    }

    public boolean isImmutable() {
      return immutable;
    }
  }

  /*============================================================================*/

//  Constructors

  @Override
  public Comparator<? super K> comparator() {
    return comparator;
  }

  /**
   * Every public constructor ends in the three-argument one below. Values are stored and the
   * default leaf length is used, unless Options say otherwise.
   */
  public AirConcurrentMap() {
    this((Comparator)null);
  }

  public AirConcurrentMap(Options options) {
    this((Comparator)null, options);
  }

  public AirConcurrentMap(Map<K,V> source) {
    this();
    copyFrom(source);
  }

  public AirConcurrentMap(Map<K,V> source, Options options) {
    this(options);
    copyFrom(source);
  }

  /**
   * Takes the source's comparator so the copy keeps the same order, then inserts each entry.
   */
  public AirConcurrentMap(SortedMap<K,V> source) {
    this(source.comparator());
    copyFrom(source);
  }

  public AirConcurrentMap(SortedMap<K,V> source, Options options) {
    this(source.comparator(), options);
    copyFrom(source);
  }

  public AirConcurrentMap(Comparator<? super K> comparator) {
    this(comparator, false, DEFAULT_BLOCK_LENGTH);
  }

  public AirConcurrentMap(Comparator<? super K> comparator, Options options) {
    this(comparator, options.keysOnly, options.leafBlockLength);
  }

  /**
   * Builds an empty map of one block. keysOnly is inverted into the factory's store-values flag,
   * and the initial block is marked live before it is registered under LowSentinel.INSTANCE, so a
   * lookup of any key finds it.
   */
  AirConcurrentMap(Comparator<? super K> comparator, boolean keysOnly, int leafBlockLength) {
    this.comparator = comparator;
    this.blockFactory = new BlockFactory<>(leafBlockLength, comparator, !keysOnly);
    metaTree = new BTreeMap<>(comparator);
    initialBlock = blockFactory.newBlock();
    initialBlock.inAirMap = true;
    metaTree.insert((K) LowSentinel.INSTANCE, initialBlock);
  }

  /**
   * Inserts one entry at a time through insert, so put's null checks are not applied and the
   * source's iteration order does not matter.
   */
  private void copyFrom(Map<K,V> source) {
    for (Map.Entry<K,V> entry : source.entrySet()) {
      insert(entry.getKey(), entry.getValue());
    }
  }

  /*============================================================================*/

  @Override
  @SuppressWarnings("unchecked")
  protected V insert(final K key, final V value) {
    // Plain put with no argument checks, no expected value and neither only-if flag.
    return update(key, null, false, value, false, false);
  }

  /**
   * Core of every put variant: expected with doCheck gives compare-and-set, onlyIfAbsent keeps an
   * existing value, and onlyIfPresent refuses to insert. Returns the previous value, or null when
   * the key was absent or a condition failed. Each pass locks the covering block; when that block
   * is no longer live, or no longer covers the key, the pass breaks out and the loop retries.
   */
  @SuppressWarnings("unchecked")
  private V update(final K key, V expected, final boolean doCheck, 
            final V newValue, final boolean onlyIfAbsent, final boolean onlyIfPresent) {

    Cursor cursor;
    Block<K,V> block;

    int retry = 0;

    while (true) {
      // Fetched again on every pass; the finally clears its block.
      cursor = (Cursor) cursors.get();

      metaTree.lock.readLock();

      // The block whose registered first key is the greatest one not above key.
      block = metaTree.findValueBelow(key, false);

      // The write lock also bumps the block version, so iterators holding an older version
      // re-seek.
      lockForWrite(block);

      retryBlock: try {

        // A block that a merge or clear has dropped is no longer live. Breaking out of the
        // labelled try releases its locks, and the loop starts over.
        if (!block.inAirMap) {
          break retryBlock;
        }

        // Callers read a negative result as -(position)-1 of a present key, and a non-negative one
        // as the insertion point. For keys [10, 20, 30], 20 gives -2 and 25 gives 2.
        int index = block.search(key);

        if (index < 0) {
          index = -index - 1;

          V oldValue = block.valueAt(index);
          // A present key proves this block covers it, so no meta-tree recheck is needed;
          // putIfAbsent just reports the current value.
          if (onlyIfAbsent) {
            return oldValue;
          }

          // Compare-and-set: the current value must be the expected one, by identity or by equals.
          // Otherwise nothing changes and null is returned.
          if (doCheck && expected != oldValue && !oldValue.equals(expected)) {
            return null;
          }

          block.setValue(newValue, index);
          return oldValue;
        }

        // An insertion point of 0 means key sorts before this block's first key. One equal to
        // count, with a successor present, means key may belong to the next block. In both cases
        // the meta tree is asked again whether this block still covers key.
        if (index == 0 || index == block.count && block.nextBlock != null) {
          if (NOISY_ENABLED) {
            if (++totalRetries >= nextRetryReport) {
              nextRetryReport <<= 1;
              System.out.println("totalRetries=" + totalRetries);
            }

            if (maxRetriesSeen < retry) {
              maxRetriesSeen = retry;
              System.out.println("maxRetries=" + maxRetriesSeen);
            }
          }
          if (metaTree.findValueBelow(key, false) != block) {
            // the block no longer covers the key
            break retryBlock;
          }
        }

        // This is the path of replace(key, value): the key is absent, so nothing is inserted and
        // null is returned.
        if (onlyIfPresent) {
          return null;
        }

        // With room left, the block inserts the entry itself; only a full block goes on to the
        // code below.
        if (block.count < blockFactory.blockSize) {
          return block.putEntry(key, expected, doCheck, newValue, index, onlyIfAbsent, onlyIfPresent);
        }

        // The block is full here. The key is searched again; if present, its value is set, or left
        // alone for putIfAbsent.
        index = block.search(key);
        if (index < 0) {
          index = -index - 1;

          V oldValue = block.valueAt(index);
          if (doCheck && !oldValue.equals(expected)) {
            return null;
          }

          if (!onlyIfAbsent) {
            block.setValue(newValue, index);
          }

          return oldValue;
        }

        else { // insert is needed

          // An absent key cannot satisfy a compare-and-set or a replace, so null is returned
          // without inserting.
          if (onlyIfPresent || doCheck) {
            return null;
          }

          if (block.count < blockFactory.blockSize) {
            block.insertAt(key, newValue, index);
            return null;
          }

          else {

            // Split: the new block is write-locked before it is linked, so a reader that reaches
            // it through nextBlock waits until it is filled and registered.
            Block<K,V> newBlock = blockFactory.newBlock();
            lockForWrite(newBlock);
            try {
              // splitInto is given the new entry and its insertion index. Afterwards newBlock is
              // spliced in right after block and inherits block's old successor.
              block.splitInto(newBlock, key, newValue, index);
              newBlock.nextBlock = block.nextBlock;
              block.nextBlock = newBlock;

              // Marked live before registration, so a lookup that finds it in the meta tree does
              // not treat it as dropped.
              newBlock.inAirMap = true;

              // Its first key after the split becomes its meta-tree key, which keeps the rule that
              // each registered key is its block's first key.
              K minKey = newBlock.keyAt(0);

              if (Block.ASSERTIONS_ENABLED) {
                metaTree.checkValidity();
              }

              metaTree.lock.writeLock();
              metaTree.putChecked(minKey, newBlock);
              return null;
            }
            finally {
              // Locks are released in reverse order of taking: the meta write lock, then the new
              // block. The outer finally then frees the old block, the meta read lock and the
              // cursor.
              metaTree.lock.writeUnlock();
              unlockForWrite(newBlock);
            }

          }

        }
      }
      finally {
        unlockForWrite(block);
        metaTree.lock.readUnlock();
        cursor.block = null;
      }
      // Counts passes, for the noisy statistics only.
      retry++;
    }
  }

  @Override
  protected V removeKey(K key) {
    // Plain removal, with no value check.
    return delete(key, null, false);
  }

  /**
   * Removes key and returns its value, or null when absent; with checkValue, a non-null
   * expectedValue must match by identity or equals. Like update, it retries when the locked block
   * is dropped or no longer covers key.
   */
  @SuppressWarnings("unchecked")
  private V delete(K key, V expectedValue, boolean checkValue) {
    if (NOISY_ENABLED) {
      System.out.println("delete: key=" + key);
    }

    Cursor cursor;
    int retry = 0;
    while (true) {
      cursor = (Cursor) cursors.get();

      metaTree.lock.readLock();
      try {

        Block<K, V> block = metaTree.findValueBelow(key, false);
        lockForWrite(block);
        try {

          // A dropped block skips every branch below and falls through to the unlock and retry.
          if (block.inAirMap) {

            int index = block.search(key);

            if (index < 0) {
              index = -index - 1;

              V deletedValue = block.valueAt(index);
              if (checkValue) {
                if (expectedValue == null) {
                  return deletedValue;
                }
                if (expectedValue != deletedValue && !expectedValue.equals(deletedValue)) {
                  return null; // value does not match. fail.
                }
              }

              // After the removal the block may be small enough to absorb its successor. key is
              // passed so mergeWithNext can find that successor's meta-tree entry.
              block.removeAt(index);
              mergeWithNext(block, key);
              return deletedValue;

            }

            // Absence is final when the insertion point lies inside the block, or when the meta
            // tree still maps key to this block; otherwise key may lie in a neighbour, and the
            // loop retries. For keys [10, 20, 30], deleting 15 gives index 1 and returns null at
            // once.
            if (index != 0 && index != block.count || metaTree.findValueBelow(key, false) == block) {
              return null;
            }

            if (NOISY_ENABLED) {
              System.out.println("retry in delete");
            }
          }

        } finally {
          unlockForWrite(block);
        }
      } finally {
        metaTree.lock.readUnlock();
        cursor.block = null;
      }
      retry++;
    }
  }

  /**
   * Called with block write-locked. It locks the successor, and if the entries of both blocks fit
   * in one, it moves them into block, unlinks the successor and removes its meta-tree entry before
   * freeing it.
   */
  private void mergeWithNext(Block<K, V> block, K key) {
    Block<K, V> next = block.nextBlock;

    if (next == null) {
      return;
    }

    if (NOISY_ENABLED) {
      System.out.println("delete: x");
    }

    // Holding both write locks keeps either block from changing while their counts are compared
    // and their entries moved.
    lockForWrite(next);
    assertInvariant(block.nextBlock == next);
    // Merging happens only when both blocks fit in one; for example 300 + 200 entries with
    // blocks of 512 merge, and 300 + 300 do not.
    if (block.count + next.count <= blockFactory.blockSize) {
      if (NOISY_ENABLED) {
        System.out.println("delete: merge");
      }
      Map.Entry<K, Block<K, V>> entry;

      // Merge the two blocks
      metaTree.lock.writeLock();
      // The move and the unlink both happen while block and next are write-locked and the meta
      // write lock is held.
      block.appendAll(next);
      block.nextBlock = next.nextBlock;

      // delete next from metaTree
      entry = metaTree.findEntryAboveUnlocked(key, true);
      // The first meta key strictly above key is next's own key, because key sorted inside block
      // and next is the block right after it. For example, removing 25 from a block keyed 10 whose
      // successor is keyed 40 finds 40.
      K minKey = entry.getKey();
      assertInvariant(minKey != LowSentinel.INSTANCE); // cannot delete first
      assertInvariant(minKey != null);
      assertInvariant(metaTree.findEntryBelowUnlocked(key, false).getValue() == block);
      assertInvariant(entry.getValue() == next);
      // next leaves the meta tree, and goes back to the factory, only after its entries have been
      // moved into block.
      metaTree.deleteKey(minKey);
      blockFactory.freeBlock(next);
      unlockForWrite(next);
      metaTree.lock.writeUnlock();
    } else { // if block not merged
      // No merge: both blocks stay as they are, and only next's lock is released here; block stays
      // locked for the caller.
      unlockForWrite(next);
    }
  }

  /*============================================================================*/

  @Override
  protected EntrySnapshot<K, V> findEntryBelow(K key, boolean isExclusive) {
    // Floor or lower entry through seek. The finally releases whatever block seek left locked in
    // the cursor, including on a false result.
    Cursor cursor = (Cursor) cursors.get();
    try {
      return seek(key, cursor, isExclusive) ? cursor.entry() : null;
    } finally {
      unlockBlock(cursor.block);
      cursor.block = null;
    }
  }

  @Override
  protected K findKeyBelow(K key, boolean isExclusive) {
    Cursor cursor = (Cursor) cursors.get();
    try {
      return seek(key, cursor, isExclusive) ? (K) cursor.key() : null;
    } finally {
      unlockBlock(cursor.block);
      cursor.block = null;
    }
  }

  /**
   * Finds the greatest key at or below key (strictly below when isExclusive) and puts its block in
   * cursor.block and its position in cursor.index. Returns false when no such key exists. In both
   * outcomes exactly one block, the one in cursor.block, is left locked.
   */
  private boolean seek(K key, Cursor<K, V> cursor, boolean isExclusive) {
    while (true) {

      // The block is locked before the meta read lock is let go, and the liveness check below
      // catches a block dropped in the meantime.
      metaTree.lock.readLock();
      cursor.block = metaTree.findValueBelow(key, false);
      debugChange();
      lockForUpdate(cursor.block);
      metaTree.lock.readUnlock();

      if (cursor.block.inAirMap) {
        break;
      }
      unlockBlock(cursor.block);
    }

    locate(key, cursor, isExclusive);
    assertInvariant(cursor.index != cursor.block.count);
    // Only an index strictly inside the block is accepted outright. -1 (nothing here at or below
    // key) or the block's last slot sends the search to seekPrevious, which also checks the
    // neighbouring blocks.
    if (cursor.index >= 0 && cursor.index < cursor.block.count - 1) {
      return true;
    } else {
      unlockBlock(cursor.block);
      return seekPrevious(key, cursor, isExclusive);
    }
  }

  /**
   * Slow path of seek, entered with no block locked. It takes the meta entry covering key and the
   * block registered just below it, then searches that predecessor's successor, the predecessor
   * itself and the block after. It retries whenever the answer could lie in a block it has not
   * locked, and on each return only cursor.block is still locked.
   */
  private boolean seekPrevious(K key, Cursor<K, V> cursor, boolean isExclusive) {
    retry:
    while (true) {
      Block<K, V> next, prev;

      metaTree.lock.readLock();
      try {
        // next is the block now covering key, and fpk is its registered first key.
        Map.Entry<K, Block<K, V>> entry = metaTree.findEntryBelowUnlocked(key, false);
        next = entry.getValue();
        K fpk = entry.getKey();

        // last is the block registered strictly below fpk, the one before next in key order, or
        // null when next is the initial block.
        Block<K, V> last = metaTree.findValueBelow(fpk, true);

        if (last != null) {
          lockForUpdate(last);
          if (last.inAirMap) {
            prev = last.nextBlock;
            // last ends the chain, so the answer can only be in last.
            if (prev == null) {
              cursor.block = last;
              locate(key, cursor, isExclusive);
              if (cursor.index >= 0) {
                return true;
              } else {
                unlockBlock(last);
                System.out.println("prev: next null not found in prev retry");
                continue retry;
              }
            } else {
              // prev is last's current successor, normally next. It is searched first because it
              // holds the larger keys.
              lockForUpdate(prev);
              assertInvariant(prev.inAirMap);
              cursor.block = prev;
              locate(key, cursor, isExclusive); // locate key in prev
              assertInvariant(cursor.index < cursor.block.count);
              // If prev has nothing at or below key, the answer is last's entry. If last has none
              // either, the structure moved and the search restarts.
              if (cursor.index < 0) {
                cursor.block = last;
                locate(key, cursor, isExclusive); // locate key in last
                if (cursor.index < 0) {
                  unlockBlock(last);
                  unlockBlock(prev);
                  System.out.println("prev: before next and prev retry");
                  continue retry;
                } else {
                  unlockBlock(prev);
                  return true;
                }
              } else if (cursor.index != cursor.block.count - 1) {
                unlockBlock(last);
                return true;
              } else {
                // The answer would be prev's final entry, but prev's successor could hold a larger
                // key not above key, so prevPrev is checked.
                Block<K, V> prevPrev;
                prevPrev = prev.nextBlock;
                if (prevPrev == null) {
                  unlockBlock(last);
                  return true;
                } else {
                  lockForUpdate(prevPrev);
                  assertInvariant(prevPrev.inAirMap);
                  cursor.block = prevPrev;
                  locate(key, cursor, isExclusive); // locate key in prevPrev
                  // prevPrev has nothing at or below key, so prev's final entry at count - 1
                  // stands.
                  if (cursor.index < 0) {
                    cursor.index = prev.count - 1;
                    cursor.block = prev;
                    unlockBlock(last);
                    unlockBlock(prevPrev);
                    return true;
                  } else if (cursor.index < cursor.block.count - 1) {
                    unlockBlock(last);
                    unlockBlock(prev);
                    return true;
                  } else {
                    // The answer is prevPrev's final entry, which could again be followed by
                    // closer keys, so all three blocks are released and the search restarts.
                    unlockBlock(last);
                    unlockBlock(prev);
                    unlockBlock(prevPrev);
                    continue retry;
                  }
                }

              }

            }
          } else {
            unlockBlock(last);
            continue;
          }
        } else if (next == null) {
          // The meta tree always holds at least the LowSentinel.INSTANCE entry, so a strict lookup
          // finding no entry breaks that invariant.
          throw new RuntimeException();
        } else {
          // No predecessor: next is the initial block and is searched directly.
          lockForUpdate(next);
          if (!next.inAirMap) {
            // block has been deleted
            System.out.println("no prev: next not isInAirMap");
            unlockBlock(next);
            continue;
          }
          cursor.block = next;
          locate(key, cursor, isExclusive); // locate key in next
          // Nothing at or below key in the initial block means the map has no such key; the block
          // stays locked for the caller to release.
          if (cursor.index < 0) {
            return false;
          } else if (cursor.index != cursor.block.count - 1) {
            return true;
          } else {
            // As above, the successor is checked when the answer is next's final entry.
            prev = next.nextBlock;
            if (prev == null) {
              return true;
            } else {
              lockForUpdate(prev);
              assertInvariant(prev.inAirMap);
              cursor.block = prev;
              locate(key, cursor, isExclusive); // locate key in prev
              if (cursor.index < 0) {
                cursor.index = next.count-1;
                cursor.block = next;
                unlockBlock(prev);
                return true;
              } else if (cursor.index < cursor.block.count - 1) {
                unlockBlock(next);
                return true;
              } else {
                unlockBlock(next);
                unlockBlock(prev);
                continue retry;
              }
            }
          }
        }
      } finally {
        metaTree.lock.readUnlock();
      }
    }
  }

  /**
   * Turns a block search into a floor position. A present key at p gives p, or p - 1 when
   * exclusive; an absent key with insertion point p gives p - 1. For keys [10, 20, 30]: 20 gives 1
   * (exclusive 0), 25 gives 1, and 5 gives -1. Returns whether key is present.
   */
  private final boolean locate(K key, Cursor<K,V> cursor, boolean isExclusive) {
    cursor.index = cursor.block.search(key);
    if (cursor.index < 0) {
      cursor.index = -cursor.index - 1;
      if (isExclusive) {
        cursor.index -= 1;
      }
      return true;
    } else {
      cursor.index -= 1;
      return false;
    }
  }

// ---------------------------------------

  @Override
  protected EntrySnapshot<K, V> findEntryAbove(K key, boolean isExclusive) {
    // Ceiling or higher entry through seekBlock, with the same cursor cleanup as the floor
    // lookups.
    Cursor cursor = (Cursor) cursors.get();
    try {
      return seekBlock(key, cursor, isExclusive, false) ? cursor.entry() : null;
    } finally {
      unlockBlock(cursor.block);
      cursor.block = null;
    }
  }

  @Override
  protected K findKeyAbove(K key, boolean isExclusive) {
    Cursor cursor = (Cursor) cursors.get();
    try {
      return seekBlock(key, cursor, isExclusive, false) ? (K) cursor.block.keys[cursor.index] : null;
    } finally {
      unlockBlock(cursor.block);
      cursor.block = null;
    }
  }

  /**
   * Finds the least key at or above key (strictly above when isExclusive), or, with isEquality,
   * whether key itself is present. The block is left locked in cursor.block and the position in
   * cursor.index. It retries until it holds a live block it can trust for key, then may step one
   * block forward when the position falls past the block's end.
   */
  boolean seekBlock(K key, Cursor<K,V> cursor, boolean isExclusive, boolean isEquality) {
    int retry = 0;
    boolean initialMatch;
    while (true) {

      // The meta read lock is held through the checks below, so the meta tree can be asked again
      // before the block is trusted.
      metaTree.lock.readLock();
      cursor.block = metaTree.findValueBelow(key, false);
      debugChange();
      lockForUpdate(cursor.block);

      // Dropped block: both locks are released and the loop retries.
      if (!cursor.block.inAirMap) {
        unlockBlock(cursor.block);
        metaTree.lock.readUnlock();
      } else {

        initialMatch = searchInBlock(key, cursor, isExclusive);

        // The block is trusted when key is present in it; when the position is inside it (not 0,
        // and not count unless there is no successor); or when the meta tree still maps key to it.
        // Otherwise key may now belong to a neighbour.
        if (initialMatch ||
            cursor.index != 0 && (cursor.index != cursor.block.count || cursor.block.nextBlock == null) ||
            metaTree.findValueBelow(key, false) == cursor.block) {
          metaTree.lock.readUnlock();
          break;
        }

        unlockBlock(cursor.block);
        metaTree.lock.readUnlock();
      }
      retry++;
    }

    // An empty block, such as the initial block of an empty map, has no key to return.
    if (cursor.block.count == 0) { // empty block
      return false;
    }

    // get only needs to know whether key itself is present.
    if (isEquality) {
      return initialMatch;
    }

    if (cursor.index < cursor.block.count) {
      return true;
    }

    // The position lies past this block's last key, for example 35 in [10, 20, 30]. The answer is
    // then in the next block, which is searched again after the hand-over.
    if (!advanceBlock(cursor)) {
      return false;
    }

    assertInvariant(cursor.block.inAirMap);

    if (cursor.block.count == 0) { // empty block
      return false;
    }

    // Searching the new block, rather than taking index 0, still honours isExclusive when key
    // equals the new block's first key.
    searchInBlock(key, cursor, isExclusive);
    return cursor.index < cursor.block.count;
  }

  /**
   * Turns a block search into a ceiling position. A present key at p gives p, or p + 1 when
   * exclusive; an absent key gives its insertion point. For keys [10, 20, 30]: 20 gives 1
   * (exclusive 2), 25 gives 2, and 35 gives 3, which is past the end. Returns whether key is
   * present.
   */
  private final boolean searchInBlock(K key, Cursor<K,V> cursor, boolean isExclusive) {
    cursor.index = cursor.block.search(key);
    if (cursor.index < 0) {
      cursor.index = -cursor.index - 1;
      if (isExclusive) {
        cursor.index += 1;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Moves the cursor to the start of the next block, hand over hand: the next block is locked
   * before the current one is released. Returns false at the chain's end, leaving the current
   * block locked.
   */
  private final boolean advanceBlock(Cursor<K,V> cursor) {
    Block<K,V> nextBlock = cursor.block.nextBlock;
    if (nextBlock == null) {
      return false;
    }

    assertInvariant(cursor.block.count != 0, "non-last block empty");

    lockForUpdate(nextBlock);
    unlockBlock(cursor.block);
    cursor.block = nextBlock;
    cursor.index = 0;
    assertInvariant(cursor.block.count != 0 || cursor.block.nextBlock == null, "empty block not final");
    return true;
  }

  /*============================================================================*/

  private final void lockForUpdate(Block<K,V> block) {
    // Lock for reading a block. With read locks disabled it takes the exclusive lock and bumps the
    // version like a write, so it must be released through unlockBlock, which uses the same mode.
    if (READ_LOCKS_ENABLED) {
      block.lock.readLock().lock();
    } else {
      block.lock.writeLock().lock();
      block.version++;
    }
  }

  /**
   * Exclusive lock for changing a block. The version bump lets iterators that recorded an older
   * version notice the change.
   */
  private final void lockForWrite(Block<K,V> block) {
    block.lock.writeLock().lock();
    block.version++;
  }

  /**
   * Releases a lock taken by lockForUpdate, in the mode chosen by READ_LOCKS_ENABLED. Null is
   * ignored, so finally blocks can pass a cursor whose block was never set.
   */
  private final void unlockBlock(Block<K,V> block) {

    if (block == null) {
      return;
    }

    if (READ_LOCKS_ENABLED) {
      block.lock.readLock().unlock();
    }
    else {
      block.lock.writeLock().unlock();
    }
  }

  private final void unlockForWrite(Block<K,V> block) {
    block.lock.writeLock().unlock();
  }

  /*============================================================================*/

  /**
   * Returns the value to which this map maps the specified key.  Returns
   * <tt>null</tt> if the map contains no mapping for this key.
   *
   * @param key key whose associated value is to be returned
   * @return the value to which this map maps the specified key, or
   *         <tt>null</tt> if the map contains no mapping for the key
   * @throws ClassCastException   if the key cannot be compared with the keys
	 *           currently in the map
   * @throws NullPointerException if the specified key is null
   */
  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    // Null keys are rejected before any lookup starts.
    if (key == null) {
      throw new NullPointerException("key null");
    }

    Cursor cursor = (Cursor) cursors.get();
    try {
      // The equality mode of seekBlock returns true only when key is present, with the cursor on
      // its slot.
      if (seekBlock((K)key, cursor, false, true)) {
        return (V) cursor.value();
      }
      return null;
    } finally {
      unlockBlock(cursor.block);
      cursor.block = null;
    }
  }

  @Override
  public ConcurrentNavigableMap<K,V> descendingMap() {
    ConcurrentNavigableMap<K,V> dm;
    // The view is built on the first call and reused afterwards.
    if (descendingMapView != null) {
      dm = descendingMapView;
    }
    else {
      descendingMapView = dm = new com.dorsavo.map.view.DescendingMap<>(this);
    }
    return dm;
  }

  @Override
  public NavigableSet<K> keySet() {
    NavigableSet<K> nm;
    // keySet and navigableKeySet share one cached KeySet, so once built, both return the same
    // object.
    if (navigableKeySetView != null) {
      nm = navigableKeySetView;
    } else {
      navigableKeySetView = nm = new KeySet(this);
    }
    return nm;
  }

  @Override
  public NavigableSet<K> navigableKeySet() {
    NavigableSet<K> nm;
    if (navigableKeySetView != null) {
      nm = navigableKeySetView;
    } else {
      navigableKeySetView = nm = new KeySet(this);
    }
    return nm;
  }

  @Override
  public NavigableSet<K> descendingKeySet() {
    NavigableSet<K> nm;
    if (descendingKeySetView != null) {
      nm = descendingKeySetView;
    } else {
      descendingKeySetView = nm = new DescendingKeySet(this);
    }
    return nm;
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    Set<Map.Entry<K, V>> nm;
    if (entrySetView != null) {
      nm = entrySetView;
    } else {
      entrySetView = new EntrySet(this);
      nm = entrySetView;
    }
    return nm;
  }

  @Override
  public Collection<V> values() {
    Collection<V> nm;
    if (valuesView != null) {
      nm = valuesView;
    } else {
      valuesView = new Values(this);
      nm = valuesView;
    }
    return nm;
  }

  @Override
  public boolean containsValue(java.lang.Object value) {
    // put rejects null values, and a null query is rejected here too instead of being searched.
    if (value == null) {
      throw new NullPointerException("value is null");
    }
    return super.containsValue(value);
  }

  /*============================================================================*/

/* ---------------- Iterators -------------- */

  private final class AscendingKeyIterator extends AbstractIterator {

    AscendingKeyIterator() {
      super(true);
    }

    /**
     * Fast path: the next key is read without a lock and returned only if the block version still
     * equals the recorded one. A changed block falls through to seekNext, which finds the key
     * after currentKey again.
     */
    @Override
    public final K next() {
      Object nextKey;

      if (index < block.count) {
        nextKey = block.keys[index];
        ++index;
        if (block.version == blockVersion)
          return currentKey = (K) nextKey;
      } else {
        // At the block's end the successor is locked to read its first key. The current block's
        // version is checked too, because a split or merge of that block would make nextBlock
        // stale.
        Block nextBlock = block.nextBlock;
        if (nextBlock == null) {
          if (block.version == blockVersion) {
            throw new NoSuchElementException();
          }
        }
        else try {
          lockForUpdate(nextBlock);
          if (block.version == blockVersion) {
            if (nextBlock.count == 0) {
              throw new NoSuchElementException();
            }
            this.blockVersion = nextBlock.version;
            block = (Block<K,V>) nextBlock;
            index = 1;
            nextKey = block.keys[0];
            return currentKey = (K) nextKey;
          }
        } finally {
          unlockBlock(nextBlock);
        }
      }

      // Re-seek from currentKey: seekNext(true) loads the key strictly above it, puts index on its
      // slot and records its block's version.
      if (!seekNext(true)) {
        throw new NoSuchElementException();
      }

      // Moves past the key just returned, as the fast path does.
      ++index;
      return currentKey;
    }

    @Override
    public void forEachRemaining(Consumer action) {
      while (hasNext()) {
        action.accept(next());
      }
    }
  }

/*============================================================================*/

  private final class DescendingKeyIterator extends AbstractIterator {

    /**
     * Starts at the greatest key by seeking below HighSentinel.INSTANCE. An index of -1 means the map
     * was empty, and hasNext then falls back to seekNext.
     */
    DescendingKeyIterator()  {
      super(false);
      Cursor cursor = (Cursor) cursors.get();
      try {
        currentKey = (K) HighSentinel.INSTANCE;
        removedKey = currentKey;
        if (seek(currentKey, cursor, true)) {
          index = cursor.index;
        }
        else {
          index = -1;
        }
        block = cursor.block;

        blockVersion = block.version;
      } finally {
        unlockBlock(block);
        cursor.block = null;
      }
    }

    @Override
    public final boolean hasNext() {
      // A valid index in an unchanged block means there is a key to return. Otherwise
      // seekNext(false) only tests whether one exists below currentKey.
      if (index >= 0 && block.version == blockVersion) {
        return true;
      }

      return seekNext(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final K next() {
      // The same optimistic read as the ascending iterator, walking the block backwards; index -1
      // means the block is used up.
      if (index >= 0) {
        Object nextKey = block.keys[index];
        --index;
        if (block.version == blockVersion)
          return currentKey = (K) nextKey;
      }

      if (!seekNext(true)) {
        throw new NoSuchElementException();
      }

      --index;
      return currentKey;
    }
  }
  /*============================================================================*/

  private final class KeyBatchIterator extends AbstractIterator {
    /**
     * buffer holds a copy of keys from the current block; bufferPos is the next one to return, and
     * bufferLength is how many were copied.
     */
    int bufferLength, bufferPos;
    K[] buffer;

    KeyBatchIterator() {
      super(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasNext() {
      if (index < block.count && block.version == blockVersion)
        return true;
      else
        return seekNext(true);
    }

    @Override
    public final K next() {
      K nextKey;
      // Buffered keys are still checked against the block version one by one, since the copy may
      // predate a change.
      if (bufferPos < bufferLength) {
        nextKey = buffer[bufferPos];
        ++bufferPos;
        ++index;
        if (block.version == blockVersion)
          return currentKey = nextKey;
      }
      else {
        // An empty buffer is refilled from the block. A null result means the block changed, or
        // nothing was left to copy, and the re-seek below takes over.
        nextKey = fillBuffer();
        if (nextKey != null) {
          return nextKey;
        }
      }

      if (!seekNext(true)) {
        throw new NoSuchElementException();
      }

      ++index;
      // Zero buffered keys with bufferPos 1 make the next call refill, because the re-seek may
      // have moved to another block.
      bufferLength = 0;
      bufferPos = 1;

      return currentKey;
    }

    /**
     * Copies up to MAX_BLOCK_LENGTH keys starting at index, and returns the first of them if the
     * block version is unchanged. For example, index 100 in a block of 500 copies 256 keys, slots
     * 100 to 355.
     */
    final K fillBuffer() {
      if (buffer == null) {
          buffer = (K[]) new Object[MAX_BLOCK_LENGTH];
      }

      bufferLength = block.count - index;
      if (bufferLength > MAX_BLOCK_LENGTH) {
        bufferLength = MAX_BLOCK_LENGTH;
      }

      if (bufferLength > 0) {
        System.arraycopy(block.keys, index, buffer, 0, bufferLength);
        K nextKey = buffer[0];
        ++index;
        bufferPos = 1;
        if (block.version == blockVersion) {
          currentKey = nextKey;
          return currentKey;
        }
      }
      else {
        currentKey = buffer[bufferLength-1];
      }
      return null;
    }
  }

  /*============================================================================*/

  private final class EntryIterator extends AbstractIterator {

    EntryIterator() {
      super(true);
    }

    /**
     * The same fast path and hand-over as the key iterator. Key and value are read together before
     * the version check, so a returned EntrySnapshot pairs a key with the value it held in that
     * version.
     */
    @SuppressWarnings("unchecked")
    public final Map.Entry<K,V> nextEntry() {
      Object tempKey;
      Object tempValue;

      if (index < block.count) {
        tempKey = block.keys[index];
        tempValue = block.valueAt(index);
        ++index;
        if (block.version == blockVersion) {
          currentKey = (K) tempKey;
          return new EntrySnapshot(tempKey, tempValue);
        }
      } else {
        Block nextBlock = block.nextBlock;
        if (nextBlock == null) {
          if (block.version == blockVersion) {
            throw new NoSuchElementException();
          }
        } else try {
            lockForUpdate(nextBlock);
            if (block.version == blockVersion) {
              if (nextBlock.count == 0) {
                throw new NoSuchElementException();
              }
              this.blockVersion = nextBlock.version;
              block = (Block<K,V>) nextBlock;
              index = 1;
              tempKey = block.keys[0];
              currentKey = (K)tempKey;
              tempValue = block.valueAt(0);
              currentValue = (V)tempValue;
              return new EntrySnapshot(tempKey, tempValue);
            }
          }
          finally {
            unlockBlock(nextBlock);
          }
      }

      if (!seekNext(true)) {
        throw new NoSuchElementException();
      }

      ++index;
      return new EntrySnapshot(currentKey, currentValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void forEachRemaining(Consumer action) {
      while (hasNext()) {
        action.accept(nextEntry());
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object next() {
      return nextEntry();
    }
  }

  /*============================================================================*/

  private final class ValueIterator extends AbstractIterator {

    ValueIterator() {
      super(true);
    }

    /**
     * Unlike the key and entry iterators there is no hand-over to the next block; at a block's end
     * this iterator always re-seeks through seekNext.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final V next() {
      Object tempKey;
      V tempValue = null;

      if (index < block.count) {
          tempKey = block.keys[index];
          tempValue = block.valueAt(index);
          ++index;
          if (block.version == blockVersion) {
            currentKey = (K) tempKey;
            return currentValue = tempValue;
          }
      }

      if (!seekNext(true)) {
        throw new NoSuchElementException();
      }

      ++index;
      return currentValue;
    }

    @Override
    public void forEachRemaining(Consumer action) {
      while (hasNext()) {
        action.accept(next());
      }
    }
  }

  /*============================================================================*/

  private final class BlockIterator extends AbstractIterator {

    BlockIterator() {
      super(true);
    }

    /**
     * Returns whole blocks rather than entries. currentKey is set to the block's last key, so a
     * re-seek through seekNext resumes in the block after it.
     */
    @SuppressWarnings("unchecked")
    public final Block<K, V> nextBlock() {
      Object nextKey = null;

      int n = block.count;
      if (index < block.count) {
        int lastIndex = n - 1;
        nextKey = block.keys[lastIndex];
        if (block.version == blockVersion) {
          currentKey = (K) nextKey;
          index = n;
          return block;
        }
      } else {
          Block nextBlock = block.nextBlock;
          if (nextBlock != null) {
            int lastIndex = n - 1;
            nextKey = block.keys[lastIndex];
            if (block.version == blockVersion) {
              currentKey = (K) nextKey;
              block = (Block<K, V>) nextBlock;
              index = n;
              return block;
            }
          }
      }

      if (!seekNext(true)) {
        throw new NoSuchElementException();
      }
      index = block.count;
      return block;
    }

    @Override
    public final Object next() {
      return nextBlock();
    }
  }


  /*============================================================================*/

  /**
   * Creates a RangeVisitor, which is much like an Iterator, but visits entries
   * rather than returning them one by one.
   */
  @SuppressWarnings("unchecked")
  final RangeVisitor rangeOf(K low, K high) {
    // Either bound may be null: a null low starts at the map's first entry, and a null high leaves
    // the range open above.
    return new RangeVisitor(low, high);
  }

  /**
   * Null sorts below every key and equals only null; non-null keys are ordered by the map's
   * comparator, or naturally when it has none.
   */
  final int compareKeys(Object k1, Object k2) {
    if (k1 == null) {
      return k2 == null ? 0 : -1;
    }
    else if (k2 == null) {
      return -1;
    }
    else {
      return compare((K) k1, (K) k2);
    }
  }

  /**
   * Visits keys from lowKey inclusive up to highKey exclusive. The constructor positions the
   * visitor at the first key not below lowKey, or at the start of the initial block when lowKey is
   * null.
   */
  final class RangeVisitor extends AbstractIterator {

    final K lowKey;
    final K highKey;

    RangeVisitor(K low, K high) {
      super(true);
      // Reversed bounds are rejected; compareKeys lets either bound be null here.
      if (compareKeys(low, high) > 0) {
        throw new RuntimeException("key1 > key2 key1=" + low + " key2=" + high);
      }

      lowKey = low;
      highKey = high;
      currentKey = low;

      Cursor cursor = (Cursor) cursors.get();
      if (low != null) {
        if (seekBlock(low, cursor, false, false)) {
          block = cursor.block;
          index = cursor.index;
          this.blockVersion = block.version;
        }
        else {
          // With no key at or above lowKey, block becomes null, which makes visitRange return at
          // once.
          block = null;
          index = cursor.block.count;
        }
        // Only the position and the version are kept; the lock is released here, and visitRange
        // checks later reads against that version.
        unlockBlock(cursor.block);
        cursor.block = null;
      }
    }

    /**
     * Entries are delivered only through visitRange; next is not supported.
     */
    @Override
    public K next() {
      throw new RuntimeException();
    }

    /**
     * A null highKey means no upper bound. Otherwise the bound is exclusive, and a null key never
     * passes a non-null bound.
     */
    private boolean isBelowHigh(K key) {
      return highKey == null || 
        (key != null && 
          (comparator == null ?
           (((Comparable) key).compareTo(highKey) < 0) :
            comparator.compare(key, highKey) < 0));
    }

    /**
     * Visits in three tiers: whole batches of SMALL_BLOCK_LENGTH entries, copied and checked at
     * once; single entries for the rest of the block; then a hand-over to the next block, or a
     * re-seek from currentKey when the block changed.
     */
    @SuppressWarnings("unchecked")
    public final void visitRange(final ThreadedMapVisitor<K,V> visitor) {
      if (block == null) {
        return;
      }

      // LowSentinel marks that nothing has been visited yet, which the restart check below relies
      // on.
      currentKey = (K)LowSentinel.INSTANCE;

      while (true) {
        K[] keys = null;
        V[] values = null;

        // Example: from index 0 in a block of 200, batches start at 0, 64 and 128. 192 + 64 passes
        // 200, so the last 8 entries go through the single-entry loop.
        while (index+SMALL_BLOCK_LENGTH <= block.count) {

          if (keys == null) {
            keys = (K[]) new Object[SMALL_BLOCK_LENGTH];
            values = (V[])new Object[SMALL_BLOCK_LENGTH];
          }

          System.arraycopy(block.keys, index, keys, 0, SMALL_BLOCK_LENGTH);

          System.arraycopy(((ValueBlock)block).values, index, values, 0, SMALL_BLOCK_LENGTH);

          K lastKey = keys[keys.length-1];
          // A changed block invalidates the whole copy before any of it is visited.
          if (block.version != blockVersion) {
            break;
            // visitor has not been applied to any keys
          }
          else if (highKey == null || lastKey != null &&
              (comparator == null ? ((Comparable)lastKey).compareTo(highKey) < 0 :
                  comparator.compare(lastKey, highKey) < 0)) {
            // The batch is visited only when its last key is below highKey, so every key in it is
            // in range. A batch that crosses the bound is left to the single-entry loop, which
            // stops exactly at the bound.
            currentKey = lastKey;
            for (int i=0; i<SMALL_BLOCK_LENGTH; i++) {
              visitor.visit(keys[i], values[i]);
            }
            index += SMALL_BLOCK_LENGTH;
          }
          else {
            break;
          }
        }

        // Each entry is read, then the version is checked, then the entry is visited; reaching the
        // high bound ends the whole visit.
        while (true) {
          if (index < block.count) {
            Object nextKey = block.keys[index];
            V nextValue = block.valueAt(index);
            boolean isBelowHigh = isBelowHigh((K)nextKey);
            if (block.version != blockVersion) {
              // visitor has not been applied to any keys
              break;
            }
            else if (isBelowHigh) {
              ++index;
              currentKey = (K) nextKey;
              visitor.visit((K) nextKey, nextValue);
            }
            else {
              // reached end, so no more iteration necessary
              return;
            }
          }
          else {
            break;
          }
        }

        // An unchanged block whose successor is non-empty is left through advanceToNextBlock,
        // which loads the successor's first entry for the bound check and the visit here.
        if (block.version == blockVersion) {
          if (block.nextBlock == null) {
            return;
          }

          // A changed block or an empty next one falls through to the re-seek below.
          if (advanceToNextBlock()) {
            if (!isBelowHigh(currentKey)) {
              // reached end, so no more iteration necessary
              return;
            }

            visitor.visit(currentKey, currentValue);
            continue;
          }
        }

        if (currentKey == LowSentinel.INSTANCE) {
          // Nothing is visited yet, so the range starts again at its low key.
          new RangeVisitor(lowKey, highKey).visitRange(visitor);
          return;
        }

        // Otherwise the position after the last visited key is found again. The loaded entry is
        // visited here, and the loop continues from its slot.
        if (!seekNext(true)) {
          return;
        }

        ++index;
        if (!isBelowHigh(currentKey)) {
          // reached end, so no more iteration necessary
          return;
        }

        visitor.visit(currentKey, currentValue);
      }
    }

    @Override
    public String toString() {
      return "RangeVisitor[" + lowKey + "," + highKey + "]";
    }
  }

  /**
   * Shared state and logic of every iterator and visitor here: a block, a position in it, and the
   * version the block had when read. currentKey is the last key handed out, from which seekNext
   * finds the position again whenever the version shows that the block changed.
   */
  private abstract class AbstractIterator implements Iterator {

    protected Block<K,V> block;
    protected int index;
    protected K currentKey;
    protected V currentValue;
    protected K removedKey;
    /**
     * Version of block when the position was taken; any later write lock on that block makes the
     * two differ.
     */
    protected long blockVersion;

    protected boolean ascending;

    /**
     * currentKey and removedKey start as the same sentinel, so calling remove before any next
     * throws.
     */
    private AbstractIterator(boolean ascending) {
      currentKey = (K) LowSentinel.INSTANCE;
      removedKey = currentKey;

      this.ascending = ascending;

      // Ascending iterators start at index 0 of the initial block, whose version is read under its
      // read lock. Descending ones set their own position.
      if (ascending) {
        block = initialBlock;
        block.lock.readLock().lock();

        blockVersion = block.version;

        block.lock.readLock().unlock();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasNext() {
      // True at once if an unread key remains in an unchanged block, or, at the block's end, if
      // the unchanged block's successor has entries. Any changed block falls back to
      // seekNext(false).
      if (index < block.count) {
        if (block.version == blockVersion) {
          return true;
        }
      } else {
        Block nextBlock = block.nextBlock;
        if (nextBlock == null) {
          if (block.version == blockVersion) {
            return false;
          }
        }
        else {
          try {
            // The successor's count is read under its read lock, and is trusted only if the
            // current block did not change meanwhile.
            nextBlock.lock.readLock().lock();
            int size = nextBlock.count;
            if (block.version == blockVersion) {
              return size > 0;
            }
          } finally {
            nextBlock.lock.readLock().unlock();
          }
        }
      }

      return seekNext(false);
    }

    /**
     * Requires block.nextBlock to be non-null. It enters the successor only when the current block
     * is unchanged and the successor is non-empty, loading the successor's first entry into
     * currentKey and currentValue and setting index to 1, past that entry.
     */
    @SuppressWarnings("unchecked")
    boolean advanceToNextBlock() {
      Block nextBlock = block.nextBlock;
      boolean advanced;
      try {
        nextBlock.lock.readLock().lock();
        if (block.version != blockVersion) {
          advanced = false;
        } else if (nextBlock.count == 0) {
          advanced = false;
        }
        else {
          this.blockVersion = nextBlock.version;
          block = nextBlock;
          index = 1;
          currentKey = (K) nextBlock.keys[0];
          currentValue = block.valueAt(0);
          advanced = true;
        }
      } finally {
        nextBlock.lock.readLock().unlock();
      }
      return advanced;
    }

    @SuppressWarnings("unchecked")
    protected boolean seekNext(boolean doNext) {
      // A per-thread cursor, released and cleared in the finally, so only the position, not the
      // lock, leaves this method.
      Cursor cursor = CursorCache.cursors.get();
      try {
        // Ascending iterators look for the least key above currentKey, descending ones for the
        // greatest key below it. Both are exclusive, so the last key returned is never repeated.
        if (ascending) {
          if (!seekBlock(currentKey, cursor, true, false)) {
            return false;
          }
        }
        else {
          if (!seek(currentKey, cursor, true)) {
            return false;
          }
        }

        // doNext false only answers whether a key exists and leaves the iterator's position
        // untouched, as hasNext needs.
        if (doNext) {
          block = cursor.block;
          index = cursor.index;
          currentKey = block.keys[index];
          currentValue = block.valueAt(index);
          blockVersion = block.version;
        }
        return true;
      } finally {
        unlockBlock(cursor.block);
        cursor.block = null;
      }
    }

    @Override
    public void remove() {
      // Identity comparison: after a removal, removedKey is the same object as currentKey until
      // next moves on.
      if (removedKey == currentKey) {
        throw new IllegalStateException(
                "attempt to remove entry twice in Iterator");
      }

      delete(currentKey, null, false);
      removedKey = currentKey;
    }
  }

 /*============================================================================*/

  @Override
  public Map.Entry<K, V> lowerEntry(K key) {
    // lower and higher are the exclusive lookups; floor and ceiling are the inclusive ones.
    return findEntryBelow(key, true);
  }

  @Override
  public K lowerKey(K key) {
    return findKeyBelow(key, true);
  }

  @Override
  public Map.Entry<K, V> floorEntry(K key) {
    return findEntryBelow(key, false);
  }

  @Override
  public K floorKey(K key) {
    return findKeyBelow(key, false);
  }

  @Override
  public Map.Entry<K, V> ceilingEntry(K key) {
    return findEntryAbove(key, false);
  }

  @Override
  public K ceilingKey(K key) {
    return findKeyAbove(key, false);
  }

  @Override
  public Map.Entry<K, V> higherEntry(K key) {
    return findEntryAbove(key, true);
  }

  @Override
  public K higherKey(K key) {
    return findKeyAbove(key, true);
  }

  @Override
  public Map.Entry<K, V> firstEntry() {
    // The initial block heads the chain, so its first entry is the map's first.
    assertInvariant(initialBlock.inAirMap);
    lockForUpdate(initialBlock);
    try {
      assertInvariant(initialBlock.inAirMap);
      if (initialBlock.count == 0) {
        assertInvariant(initialBlock.nextBlock == null);
        return null;
      }
      return initialBlock.entryAt(0);
    } finally {
      unlockBlock(initialBlock);
    }
  }

  @Override
  public K lastKey() {
    Map.Entry<K,V> lastEntry = lastEntry();
    if (lastEntry == null) {
      throw new NoSuchElementException();
    }
    return lastEntry.getKey();
  }

  @Override
  public Map.Entry<K, V> lastEntry() {
    Block<K,V> block;

    metaTree.lock.readLock();
    block = metaTree.lastEntryUnlocked().getValue();
    lockForUpdate(block);
    try {
      // Fast path: the block registered last is trusted only if it is live and still ends the
      // chain. A non-empty one gives its final entry, and an empty initial block means the map is
      // empty. Anything else falls back to a floor search below HighSentinel.INSTANCE.
      if (block.inAirMap && block.nextBlock == null) {
        if (block.count != 0) {
          return block.entryAt(block.count - 1);
        }
        if (block == initialBlock) {
          return null;
        }
      }

    } finally {
      unlockBlock(block);
      metaTree.lock.readUnlock();
    }

    Cursor cursor = (Cursor) cursors.get();
    try {
      return seek((K) HighSentinel.INSTANCE, cursor, true) ? cursor.entry() : null;
    } finally {
      unlockBlock(cursor.block);
      cursor.block = null;
    }
  }

  @Override
  public K firstKey() {
    lockForUpdate(initialBlock);
    try {
      assertInvariant(initialBlock.inAirMap);
      if (initialBlock.count == 0) {
        assertInvariant(initialBlock.nextBlock == null);
        throw new NoSuchElementException();
      }
      return initialBlock.keyAt(0);
    } finally {
      unlockBlock(initialBlock);
    }
  }

  /*============================================================================*/

  boolean tryPut(K key, V value) {
    // Appends an entry to the chain's last block without searching, for keys known to exceed every
    // present key, as readObject supplies them. It retries while the block registered last is not
    // the end of the chain, and returns append's result once it is.
    Block<K,V> block;
    int i = 0;
    while (true) {
      // With MAX_RETRIES at its default of 2, the second pass (i = 1) runs under the meta write
      // lock, so registrations of new blocks, which also take that lock, wait for it.
      if (i == MAX_RETRIES - 1) {
        metaTree.lock.writeLock();
      }
      block = metaTree.lastValue();
      lockForWrite(block);
      try {
        if (block.inAirMap) {
          if (block.nextBlock == null) {
            // append's false result goes straight back to the caller, which then falls back to
            // an ordinary put.
            return block.append(key, value);
          }
          else {
            if (block.count == 0) {
              throw new RuntimeException("not last, empty");
            }
            // retry because not last
          }
        }
      } finally {
        unlockForWrite(block);
        if (i == MAX_RETRIES - 1) {
          metaTree.lock.writeUnlock();
        }
      }
      ++i;
    }
  }

  /*============================================================================*/

  @Override
  public Map.Entry<K, V> pollFirstEntry() {
    // The first entry always sits at index 0 of the initial block, so no search is needed; after
    // the removal the initial block may absorb its successor.
    lockForWrite(initialBlock);
    try {
      if (initialBlock.count == 0) {
        return null;
      }

      Map.Entry<K,V> entry = initialBlock.entryAt(0);
      initialBlock.removeAt(0);

      // The removed key still sorts inside the initial block's range, so mergeWithNext can use it
      // to find the successor's meta entry.
      mergeWithNext(initialBlock, entry.getKey());

      return entry;
    } finally {
      unlockForWrite(initialBlock);
    }
  }

  @Override
  public Map.Entry<K, V> pollLastEntry() {
    // Fast path: when the block registered last still has entries, its final slot is cleared by
    // shrinking count and nulling the slot, with no merge.
    Block<K, V> last;

    metaTree.lock.readLock();
    try {
      last = metaTree.lastEntryUnlocked().getValue();
      lockForWrite(last);
      try {
        if (last.count > 0) {

          // count is decremented first, so entryAt(count) reads the former last slot; for count 5,
          // slot 4 is read and then cleared.
          --last.count;
          Map.Entry<K, V> entry = last.entryAt(last.count);
          last.setEntry(null, null, last.count);

          return entry;
        }
        else if (last == initialBlock) {
          return null;
        }
      } finally {
        unlockForWrite(last);
      }
    } finally {
      metaTree.lock.readUnlock();
    }

    // Fallback when the last registered block is empty but is not the initial block: the greatest
    // key is found with seek, removed, and its block merged with any successor.
    Cursor cursor = (Cursor) cursors.get();
    try {
      if (!seek((K) HighSentinel.INSTANCE, cursor, true)) {
        unlockBlock(cursor.block);
        return null;
      }
      Map.Entry<K, V> entry = cursor.entry();

      Block<K, V> block = cursor.block;
      block.removeAt(cursor.index);
      mergeWithNext(block, entry.getKey());
      // seek locked this block with lockForUpdate, which unlockBlock releases.
      unlockBlock(block);
      return entry;
    } finally {
      cursor.block = null;
    }
  }

  /*============================================================================*/

  @Override
  @SuppressWarnings("unchecked")
  public V putIfAbsent(K key, V value) {
    if (key == null) {
      throw new NullPointerException("null key");
    }
    // Returns the current value when the key is present, leaving it in place, or null after
    // inserting.
    return update(key, null, false, value, true, false);
  }

  /*============================================================================*/

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    if (key == null) {
      throw new NullPointerException("null key");
    }

    if (newValue == null) {
      throw new NullPointerException("null value. key=" + key);
    }

    // update returns the old value on success, and null on a mismatch or an absent key, so a
    // non-null result means the value was replaced.
    return update(key, oldValue, true, newValue, false, false) != null;
  }

  /*============================================================================*/

  @Override
  @SuppressWarnings("unchecked")
  public V replace(K key, V value) {
    if (key == null) {
      throw new NullPointerException("null key");
    }
    if (value == null) {
      throw new NullPointerException("null value. key=" + key);
    }

    // onlyIfPresent: an absent key returns null without inserting, while a present key gets the
    // new value and its old value is returned.
    return update(key, value, false, value, false, true);
  }

/*============================================================================*/

  @Override
  @SuppressWarnings("unchecked")
  public V put(K key, V value) {
    if (key == null) {
      throw new NullPointerException("null key");
    }
    if (value == null) {
      throw new NullPointerException("null value. key=" + key);
    }
    return update(key, null, false, value, false, false);
  }

  /*============================================================================*/

  @Override
  @SuppressWarnings("unchecked")
  public V remove(Object key) {
    if (key == null) {
      throw new NullPointerException();
    }
    return delete((K)key, null, false);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean remove(Object key, Object value) {
    if (key == null) {
      throw new NullPointerException();
    }
    // delete() matches with equals() and returns the removed value, or null if nothing was removed
    return value != null && delete((K)key, (V)value, true) != null;
  }

  @Override
  public int size() {
    // Counts the entries of every block in one walk. The total is kept in a long and clamped, so a
    // map with more than Integer.MAX_VALUE entries reports Integer.MAX_VALUE. Blocks are locked
    // one or two at a time, so the result is a sum over blocks read at slightly different moments.
    long count = 0;
    Block<K,V> block = initialBlock;
    lockForUpdate(block);

    assertInvariant(block.inAirMap);

    while (block != null) {
      count += block.count;

      // Hand-over-hand: the successor is locked before the current block is released, so the
      // walk never loses its place in the chain; it is read once, while the block is locked.
      Block<K,V> nextBlock = block.nextBlock;
      if (nextBlock != null) {
        lockForUpdate(nextBlock);
      }
      unlockBlock(block);

      block = nextBlock;
    }

    if (count > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int) count;
    }
  }

  /*============================================================================*/

  void removeAllKeys() {
    // Removes through the key iterator one key at a time, so each removal goes through delete and
    // its merge.
    Iterator<K> i = keySet().iterator();
    while(i.hasNext()) {
      i.next();
      i.remove();
    }
  }

  @Override
  public void clear() {
    // The initial block is emptied but kept, and stays write-locked throughout. Each successor in
    // turn is locked, emptied, dropped from the meta tree, freed and unlinked, under its own write
    // lock and the meta write lock.
    lockForWrite(initialBlock);
    Block<K,V> nextBlock;

    initialBlock.clear();
    assertInvariant(initialBlock.inAirMap);
    while ((nextBlock = initialBlock.nextBlock) != null) {
      lockForWrite(nextBlock);
      metaTree.lock.writeLock();
      try {
        K newKey;
        // An empty block has no first key, so HighSentinel.INSTANCE is used to find its meta-tree
        // entry as the greatest one below.
        newKey = nextBlock.count == 0 ? (K) HighSentinel.INSTANCE : nextBlock.keyAt(0);
        // newKey was read above, before clear empties the block.
        nextBlock.clear();
        // The greatest meta key not above newKey is the block's own registered key.
        K belowKey = metaTree.findKeyBelowUnlocked(newKey, false);
        assertInvariant(belowKey != null);
        metaTree.deleteKey(belowKey);
        blockFactory.freeBlock(nextBlock);
        // Unlinking only after the meta entry is gone keeps initialBlock.nextBlock pointing at the
        // next block still to clear.
        initialBlock.nextBlock = nextBlock.nextBlock;
        unlockForWrite(nextBlock);
      } finally {
        metaTree.lock.writeUnlock();
      }
    }
    unlockForWrite(initialBlock);
  }

  /**
   * Key view whose iterators walk this map's chain directly, and whose spliterator uses visit for
   * bulk traversal.
   */
  private final class KeySet extends com.dorsavo.map.view.ConcurrentKeySet<K,V> {

    public KeySet(AirConcurrentMap<K, V> map) {
      super(map);
    }


    @Override
    public Iterator iterator() {
      return new AscendingKeyIterator();
    }

    @Override
    public Iterator descendingIterator() {
      return new DescendingKeyIterator();
    }

    @Override
    public Spliterator<K> spliterator() {
      return new MapKeySpliterator(this);
    }

  }

  private final class DescendingKeySet extends com.dorsavo.map.view.DescendingKeySet<K,V> {

    public DescendingKeySet(AirConcurrentMap<K, V> map) {
      super(map);
    }

    @Override
    public NavigableSet<K> descendingSet() {
      // The reverse of a descending key set is the map's ascending key set.
      return AirConcurrentMap.this.keySet();
    }

    @Override
    public Iterator iterator() {
      return new DescendingKeyIterator();
    }

    @Override
    public Iterator descendingIterator() {
      return new AscendingKeyIterator();
    }
  }

  private final class EntrySet extends com.dorsavo.map.view.EntrySet<K,V> {

    EntrySet(AirConcurrentMap<K, V> map) {
      super(map);
    }


    @Override
    public Iterator iterator() {
      return new EntryIterator();
    }

    @Override
    public Spliterator<Map.Entry<K,V>> spliterator() {
      return new EntrySpliterator(this);
    }
  }

  /*============================================================================*/

  private final class Values extends com.dorsavo.map.view.MapValues<K,V> {

    Values(AirConcurrentMap<K, V> map) {
      super(map);
    }

    @Override
    public Iterator iterator() {
      return new ValueIterator();
    }

    @Override
    public Spliterator<V> spliterator() {
      return new MapValueSpliterator(this);
    }
  }

  /*============================================================================*/

  class NavigableKeySpliterator implements Spliterator<K> {

    /**
     * Single-threaded spliterator over a key set; its iterator is created eagerly in the
     * constructor.
     */
    Iterator<K> iterator;
    private boolean started = false;

    NavigableKeySpliterator(NavigableSet<K> collection) {
      this.iterator = collection.iterator();
    }

    @Override
    public boolean tryAdvance(Consumer<? super K> action) {
      this.started = true;
      if (!iterator.hasNext()) {
        return false;
      }
      K next = iterator.next();
      action.accept(next);
      return true;
    }

    @Override
    public Spliterator<K> trySplit() {
      return null;
    }

    @Override
    public void forEachRemaining(final Consumer<? super K> action) {
      // Before any tryAdvance, a bulk traversal goes through the map's visit instead of the
      // iterator. Once started, it keeps using the iterator, so no key is delivered twice.
      if (started) {
        while (iterator.hasNext()) {
          action.accept(iterator.next());
        }
      } else {
        AirConcurrentMap.this.visit(new MapVisitor<K, V>() {
          @Override
          public void visit(K k, V v) {
            action.accept(k);
          }
        });
      }
    }

    @Override
    public long estimateSize() {
      // Long.MAX_VALUE tells the stream framework that the size is unknown.
      return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
      return Spliterator.NONNULL | Spliterator.ORDERED |
          Spliterator.SORTED | Spliterator.CONCURRENT | Spliterator.DISTINCT;
    }

    @Override
    public Comparator getComparator() {
      return comparator();
    }
  }

  /*============================================================================*/

  abstract class AbstractSpliterator<T> implements Spliterator<T> {

    /**
     * Common spliterator base, with no splitting and an unknown size; the iterator is created
     * lazily by the first tryAdvance.
     */
    Iterator<T> iterator;
    private boolean started = false;
    Collection<T> collection;

    AbstractSpliterator(Collection<T> collection) {
      this.collection = collection;
    }

    @Override
    public boolean tryAdvance(Consumer<? super T> action) {
      if (!started) {
        this.started = true;
        this.iterator = collection.iterator();
      }
      if (!iterator.hasNext()) {
        return false;
      }
      T next = iterator.next();
      action.accept(next);
      return true;
    }

    @Override
    public Spliterator<T> trySplit() {
      return null;
    }

    @Override
    public void forEachRemaining(final Consumer<? super T> action) {
      // forEachInMap covers the whole map, so it is used only when nothing has been consumed yet.
      if (started) {
        while (iterator.hasNext()) {
          action.accept(iterator.next());
        }
      } else {
        forEachInMap(action);
      }
    }

    abstract void forEachInMap(Consumer<? super T> action);

    @Override
    public long estimateSize() {
      return Long.MAX_VALUE;
    }

    @Override
    public abstract int characteristics();

    @Override
    public abstract Comparator<? super T> getComparator();
  }

  /*============================================================================*/

  class MapKeySpliterator extends AbstractSpliterator<K> {

    MapKeySpliterator(Collection<K> collection) {
      super(collection);
    }

    @Override
    void forEachInMap(final Consumer<? super K> action) {
      AirConcurrentMap.this.visit(new MapVisitor<K, V>() {
        @Override
        public void visit(K k, V v) {
          action.accept(k);
        }
      });
    }

    /**
     * Keys are unique and in comparator order, hence SORTED and DISTINCT; the value spliterators
     * below report neither.
     */
    @Override
    public int characteristics() {
      return Spliterator.NONNULL | Spliterator.ORDERED |
          Spliterator.SORTED | Spliterator.CONCURRENT | Spliterator.DISTINCT;
    }

    @Override
    public Comparator<? super K> getComparator() {
      return comparator();
    }
  }

  /*============================================================================*/

  class MapValueSpliterator extends AbstractSpliterator<V> {

    MapValueSpliterator(Collection<V> values) {
      super(values);
    }

    @Override
    void forEachInMap(final Consumer<? super V> action) {
      AirConcurrentMap.this.visit(new MapVisitor<K, V>() {
        @Override
        public void visit(K k, V v) {
          action.accept(v);
        }
      });
    }

    @Override
    public int characteristics() {
      return Spliterator.NONNULL | Spliterator.ORDERED |
          Spliterator.CONCURRENT;
    }

    @Override
    public Comparator<? super V> getComparator() {
      return null;
    }
  }

  /*============================================================================*/

  class EntrySpliterator extends AbstractSpliterator<Map.Entry<K, V>> {

    EntrySpliterator(Collection<Map.Entry<K, V>> collection) {
      super(collection);
    }

    @Override
    void forEachInMap(final Consumer<? super Map.Entry<K, V>> action) {
      AirConcurrentMap.this.visit(new MapVisitor<K, V>() {
        @Override
        public void visit(K k, V v) {
          action.accept(new EntrySnapshot<K, V>(k, v));
        }
      });
    }

    @Override
    public int characteristics() {
      return Spliterator.NONNULL | Spliterator.ORDERED |
          Spliterator.SORTED | Spliterator.CONCURRENT | Spliterator.DISTINCT;
    }

    @Override
    public Comparator<Map.Entry<K, V>> getComparator() {
      Comparator comp = comparator();
      // Entries are sorted by key, so this comparator compares keys, either naturally or with the
      // map's comparator.
      return comp == null ? NaturalEntryOrder.INSTANCE : new ComparatorEntryOrder(comp);
    }
  }

  /*============================================================================*/

  class CollectionValueSpliterator implements Spliterator<V> {

    /**
     * Values spliterator with an eager iterator; the same rule on bulk traversal versus started
     * traversal applies as in the others.
     */
    Iterator<V> iterator;
    private boolean started = false;

    CollectionValueSpliterator(Collection<V> values) {
      iterator = values.iterator();
    }

    @Override
    public boolean tryAdvance(Consumer<? super V> action) {
      this.started = true;
      if (!iterator.hasNext()) {
        return false;
      }
      V next = iterator.next();
      action.accept(next);
      return true;
    }

    @Override
    public Spliterator<V> trySplit() {
      return null;
    }

    @Override
    public void forEachRemaining(final Consumer<? super V> action) {
      if (started) {
        while (iterator.hasNext()) {
          action.accept(iterator.next());
        }
      } else {
        AirConcurrentMap.this.visit(new MapVisitor<K, V>() {
          @Override
          public void visit(K k, V v) {
            action.accept(v);
          }
        });
      }
    }

    @Override
    public long estimateSize() {
      return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
      return Spliterator.NONNULL | Spliterator.ORDERED |
          Spliterator.CONCURRENT;
    }

    @Override
    public Comparator getComparator() {
      return null;
    }
  }

  /*============================================================================*/

  private void writeObject(ObjectOutputStream s) throws IOException {
    // Stream layout: default fields, the comparator, whether values are stored, the leaf capacity,
    // then keys in ascending order, each followed by its value when values are stored, ending with
    // a null key. readObject reads exactly this order.
    s.defaultWriteObject();
    s.writeObject(comparator());

    s.writeBoolean(blockFactory.hasValues());
    int leafCapacity = blockFactory.blockSize;
    s.writeInt(leafCapacity);
    boolean hasValues = blockFactory.hasValues();

    for (Map.Entry<K,V> entry : entrySet()) {
      s.writeObject(entry.getKey());
      if (hasValues) {
        s.writeObject(entry.getValue());
      }

    }
    // A null key marks the end of the entries; readObject stops at the first null it reads.
    s.writeObject(null);
  }

  /*============================================================================*/

  /**
   * Reconstitutes the map from a stream (i.e., deserializes it).
   */
  @SuppressWarnings("unchecked")
  private void readObject(final ObjectInputStream s) throws IOException, ClassNotFoundException {
    // Builds a new map from the stream instead of filling this instance, whose block structure
    // lives in final transient fields that only a constructor can set; readResolve then returns
    // the new map.
    s.defaultReadObject();

    Comparator comp = (Comparator) s.readObject();

    boolean hasValues = s.readBoolean();

    int leafCapacity = s.readInt();

    // The store-values flag is inverted back into the keysOnly parameter.
    AirConcurrentMap map = new AirConcurrentMap<K,V>(comp, !hasValues, leafCapacity);
    map.clear();
    K nextKey;

    K prevKey = null;
    while (true) {
      nextKey = (K) s.readObject();

      if (nextKey == null) {
        break;
      }

      // Keys must strictly ascend, which the append in tryPut relies on; a repeated or lower key
      // is rejected.
      if (prevKey != null && map.compare(prevKey, nextKey) >= 0) {
        throw new RuntimeException("keys do no ascend");
      }
      prevKey = nextKey;

      V value;
      // Keys-only maps get Block.NO_VALUE as a placeholder value.
      if (map.blockFactory.hasValues()) {
        value = (V) s.readObject();
      }
      else {
        value = (V) Block.NO_VALUE;
      }

      if (value == null) {
        throw new NullPointerException();
      }

      // Appending to the last block is tried first; a false result falls back to a normal put.
      if (!map.tryPut(nextKey, value)) {

        map.put(nextKey, value);
      }

    }
    deserializedMap = map;
  }

  private Object readResolve() {
    return deserializedMap;
  }

  /*============================================================================*/

  @Override
  @SuppressWarnings("unchecked")
  public AirConcurrentMap<K,V> clone() {
    // Copies every entry into a new map, which shares no blocks with this one.
    return new AirConcurrentMap<K,V>(this);
  }

  @Override
  public Visitable<K, V> getVisitable() {
    // Each call returns a new MapVisitable bound to this map.
    return new MapVisitable<K, V>();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void visit(MapVisitor<? super K, ? super V> visitor) {
    // Threaded visitors are traversed through visitDirect; any other visitor is driven
    // sequentially.
    if (visitor instanceof ThreadedMapVisitor) {
      new ThreadedVisitorIterator((ThreadedMapVisitor)visitor).visitDirect();
    }
    else {
      new VisitorIterator((MapVisitor) visitor).visitSequential();
    }
  }

  class MapVisitable<K, V> extends Visitable<K, V> {

    @Override
    @SuppressWarnings("unchecked")
    public void visit(MapVisitor<? super K, ? super V> visitor) {
      // Threaded traversal is used only when threading is allowed and the visitor supports it.
      if (isThreadingAllowed() && visitor instanceof ThreadedMapVisitor) {
        new ThreadedVisitorIterator((ThreadedMapVisitor) visitor).visitDirect();
      }
      else {
        new VisitorIterator((MapVisitor) visitor).visitSequential();
      }
    }
  }

  /*============================================================================*/

  @Override
  public void forEach(final BiConsumer<? super K, ? super V> action) {
    // A BiConsumer that is already a MapVisitor is visited directly; any other is wrapped in a
    // visitor that forwards each pair.
    if (action instanceof MapVisitor) {
      AirConcurrentMap.this.visit((MapVisitor) action);
    }
    else {
      visit(new MapVisitor<K,V>() {
        @Override
        @SuppressWarnings("unchecked")
        public void visit(K key, V value) {
          action.accept(key, value);
        }
      });
    }
  }

  /**
   * Drives a plain visitor over the whole map with the copy-then-validate pattern; it never hands
   * out entries through next.
   */
  private final class VisitorIterator extends AbstractIterator {

    MapVisitor<K, V> visitor;

    VisitorIterator(MapVisitor<K, V> visitor) {
      super(true);
      this.visitor = visitor;
    }

    public final EntrySnapshot<K,V> nextUnsupported() {
      throw new UnsupportedOperationException();
    }


    void drainIterator() {
      while (hasNext()) {
        this.nextUnsupported();
      }
    }

    @SuppressWarnings("unchecked")
    void visitSequential() {

      // The batch buffers are allocated on the first full batch only.
      K[] keys = null;
      V[] values = null;

      while (true) {
        // A batch of SMALL_BLOCK_LENGTH entries is visited only if the version still matches after
        // copying; a stale copy is dropped without being visited.
        if (index+SMALL_BLOCK_LENGTH <= block.count) {

          if (keys == null) {
            keys = (K[]) new Object[SMALL_BLOCK_LENGTH];
            values = (V[])new Object[SMALL_BLOCK_LENGTH];
          }

          System.arraycopy(block.keys, index, keys, 0, SMALL_BLOCK_LENGTH);

          System.arraycopy(((ValueBlock)block).values, index, values, 0, SMALL_BLOCK_LENGTH);

          if (block.version == blockVersion) {
            currentKey = keys[keys.length-1];
            for (int i=0; i<SMALL_BLOCK_LENGTH; i++) {
              visitor.visit(keys[i], values[i]);
            }
            index += SMALL_BLOCK_LENGTH;
            continue;
          }
          // otherwise visitor has not been applied to any keys
        }

        // The remaining entries are read one at a time, each checked against the version before it
        // is visited.
        while (index < block.count) {
          Object nextKey = block.keys[index];
          V nextValue = block.valueAt(index);
          ++index;
          if (block.version != blockVersion) {
            // visitor has not been applied to any keys
            break;
          }
          currentKey = (K)nextKey;
          visitor.visit(currentKey, nextValue);
        }

        // An unchanged block moves on to its successor directly. A changed block, or an empty
        // successor, falls back to a re-seek from currentKey.
        if (block.version == blockVersion) {
          if (block.nextBlock == null) {
            return;
          }
          if (advanceToNextBlock()) {
            visitor.visit(currentKey, currentValue);
            continue;
          }
        }

        // seekNext loads the entry after currentKey; it is visited here before the loop continues
        // from its slot.
        if (!seekNext(true)) {
          return;
        }

        ++index;
        visitor.visit(currentKey, currentValue);
      }
    }

    @Override
    public final Object next() {
      return nextUnsupported();
    }
  }

  /*============================================================================*/

  private final class ThreadedVisitorIterator extends AbstractIterator {

    /**
     * Drives a ThreadedMapVisitor. The visitParallel and visitBatched variants hand runs of
     * entries to split copies of the visitor and merge them back at the end, while visitDirect
     * walks the chain itself or delegates to the shared Recycler.
     */
    ThreadedMapVisitor<K, V> visitor;
    Object[] keyBuffer = null;
    Object[] valueBuffer = null;


    ThreadedVisitorIterator(ThreadedMapVisitor<K, V> visitor) {
      super(true);
      this.visitor = visitor;
    }

    public final EntrySnapshot<K,V> nextUnsupported() {
      throw new UnsupportedOperationException();
    }

    /**
     * Alternates entries between two split visitors; leftover and re-seeked entries go to the
     * original. The splits are created on the first pair and merged into the original when the map
     * ends.
     */
    @SuppressWarnings("unchecked")
    void visitParallel2() {
      ThreadedMapVisitor<K, V> visitor1 = null;
      ThreadedMapVisitor<K, V> visitor2 = null;

      while (true) {
        Object nextKey, nextValue;

        // index < count - 2 keeps both slots read inside the block. For count 10, pairs start at
        // 0, 2, 4 and 6, and indices 8 and 9 go one at a time.
        if (index < block.count-2) {
          if (visitor1 == null) {
            visitor1 = visitor.split();
            visitor2 = visitor.split();
          }

          int i = index;
          nextKey = block.keys[i];
          nextValue = block.valueAt(i++);

          Object otherKey = block.keys[i];
          Object otherValue = block.valueAt(i++);

          index = i;

          // The pair is visited only if the block did not change while it was read.
          if (block.version == blockVersion) {
            currentKey = (K)otherKey;
            visitor1.visit((K)nextKey, (V)nextValue);
            visitor2.visit((K)otherKey, (V)otherValue);
            continue;
          }

        } else if (index < block.count) {

          nextKey = block.keys[index];
          nextValue = block.valueAt(index);
          ++index;

          if (block.version == blockVersion) {
            currentKey = (K)nextKey;
            visitor.visit((K)nextKey, (V)nextValue);
            continue;
          }
        }

        // At the end, the results of both split visitors are merged into the original.
        if (!seekNext(true)) {
          if (visitor1 != null) {
            visitor.merge(visitor1);
            visitor.merge(visitor2);
          }
          return;
        }

        ++index;
        visitor.visit(currentKey, currentValue);
      }
    }

    /**
     * The same scheme as visitParallel2, with four split visitors taking consecutive entries in
     * rotation.
     */
    @SuppressWarnings("unchecked")
    void visitParallel4() {
      ThreadedMapVisitor<K, V> visitor1 = null;
      ThreadedMapVisitor<K, V> visitor2 = null;
      ThreadedMapVisitor<K, V> visitor3 = null;
      ThreadedMapVisitor<K, V> visitor4 = null;

      while (true) {
        Object nextKey, nextValue;

        if (index < block.count-4) {
          if (visitor1 == null) {
            visitor1 = visitor.split();
            visitor2 = visitor.split();
            visitor3 = visitor.split();
            visitor4 = visitor.split();
          }

          int i = index;
          nextKey = block.keys[i];
          nextValue = block.valueAt(i++);

          Object otherKey1 = block.keys[i];
          Object otherValue1 = block.valueAt(i++);

          Object otherKey2 = block.keys[i];
          Object otherValue2 = block.valueAt(i++);

          Object otherKey3 = block.keys[i];
          Object otherValue3 = block.valueAt(i++);

          index = i;

          if (block.version == blockVersion) {
            currentKey = (K)otherKey3;
            visitor1.visit((K)nextKey, (V)nextValue);
            visitor2.visit((K)otherKey1, (V)otherValue1);
            visitor3.visit((K)otherKey2, (V)otherValue2);
            visitor4.visit((K)otherKey3, (V)otherValue3);
            continue;
          }

        } else if (index < block.count) {

          nextKey = block.keys[index];
          nextValue = block.valueAt(index);
          ++index;

          if (block.version == blockVersion) {
            currentKey = (K)nextKey;
            visitor.visit((K)nextKey, (V)nextValue);
            continue;
          }
        }

        if (!seekNext(true)) {
          if (visitor1 != null) {
            visitor.merge(visitor1);
            visitor.merge(visitor2);
            visitor.merge(visitor3);
            visitor.merge(visitor4);
          }
          return;
        }

        ++index;
        visitor.visit(currentKey, currentValue);
      }
    }

    /**
     * The same scheme with eight split visitors.
     */
    @SuppressWarnings("unchecked")
    void visitParallel8() {
      ThreadedMapVisitor<K, V> visitor1 = null;
      ThreadedMapVisitor<K, V> visitor2 = null;
      ThreadedMapVisitor<K, V> visitor3 = null;
      ThreadedMapVisitor<K, V> visitor4 = null;
      ThreadedMapVisitor<K, V> visitor5 = null;
      ThreadedMapVisitor<K, V> visitor6 = null;
      ThreadedMapVisitor<K, V> visitor7 = null;
      ThreadedMapVisitor<K, V> visitor8 = null;

      while (true) {
        Object nextKey, nextValue;

        // index + 8 <= count admits a group exactly when all eight slots lie in the block; for
        // count 20, groups start at 0 and 8, and slots 16 to 19 go singly.
        if (index + 8 <= block.count) {
          if (visitor1 == null) {
            visitor1 = visitor.split();
            visitor2 = visitor.split();
            visitor3 = visitor.split();
            visitor4 = visitor.split();
            visitor5 = visitor.split();
            visitor6 = visitor.split();
            visitor7 = visitor.split();
            visitor8 = visitor.split();
          }

          int i = index;
          nextKey = block.keys[i];
          nextValue = block.valueAt(i);

          Object otherKey1 = block.keys[i + 1];
          Object otherValue1 = block.valueAt(i + 1);

          Object otherKey2 = block.keys[i + 2];
          Object otherValue2 = block.valueAt(i + 2);

          Object otherKey3 = block.keys[i + 3];
          Object otherValue3 = block.valueAt(i + 3);

          Object otherKey4 = block.keys[i + 4];
          Object otherValue4 = block.valueAt(i + 4);

          Object otherKey5 = block.keys[i + 5];
          Object otherValue5 = block.valueAt(i + 5);

          Object otherKey6 = block.keys[i + 6];
          Object otherValue6 = block.valueAt(i + 6);

          Object otherKey7 = block.keys[i + 7];
          Object otherValue7 = block.valueAt(i + 7);

          index += 8;

          if (block.version == blockVersion) {
            currentKey = (K)otherKey7;
            visitor1.visit((K)nextKey, (V)nextValue);
            visitor2.visit((K)otherKey1, (V)otherValue1);
            visitor3.visit((K)otherKey2, (V)otherValue2);
            visitor4.visit((K)otherKey3, (V)otherValue3);

            visitor5.visit((K)otherKey4, (V)otherValue4);
            visitor6.visit((K)otherKey5, (V)otherValue5);
            visitor7.visit((K)otherKey6, (V)otherValue6);
            visitor8.visit((K)otherKey7, (V)otherValue7);
            continue;
          }

        } else if (index < block.count) {

          nextKey = block.keys[index];
          nextValue = block.valueAt(index);
          ++index;

          if (block.version == blockVersion) {
            currentKey = (K)nextKey;
            visitor.visit((K)nextKey, (V)nextValue);
            continue;
          }
        }

        if (!seekNext(true)) {
          if (visitor1 != null) {
            visitor.merge(visitor1);
            visitor.merge(visitor2);
            visitor.merge(visitor3);
            visitor.merge(visitor4);

            visitor.merge(visitor5);
            visitor.merge(visitor6);
            visitor.merge(visitor7);
            visitor.merge(visitor8);

          }
          return;
        }

        ++index;
        visitor.visit(currentKey, currentValue);
      }
    }

    /**
     * Splits fifteen visitors up front. Each group of sixteen consecutive entries gives the first
     * to the original visitor and one each to the splits, which are merged back when the map ends.
     */
    @SuppressWarnings("unchecked")
    void visitParallel15() {
      ThreadedMapVisitor<K, V> visitor1 = visitor.split();
      ThreadedMapVisitor<K, V> visitor2 = visitor.split();
      ThreadedMapVisitor<K, V> visitor3 = visitor.split();
      ThreadedMapVisitor<K, V> visitor4 = visitor.split();
      ThreadedMapVisitor<K, V> visitor5 = visitor.split();
      ThreadedMapVisitor<K, V> visitor6 = visitor.split();
      ThreadedMapVisitor<K, V> visitor7 = visitor.split();
      ThreadedMapVisitor<K, V> visitor8 = visitor.split();
      ThreadedMapVisitor<K, V> visitor9 = visitor.split();
      ThreadedMapVisitor<K, V> visitor10 = visitor.split();
      ThreadedMapVisitor<K, V> visitor11 = visitor.split();
      ThreadedMapVisitor<K, V> visitor12 = visitor.split();
      ThreadedMapVisitor<K, V> visitor13 = visitor.split();
      ThreadedMapVisitor<K, V> visitor14 = visitor.split();
      ThreadedMapVisitor<K, V> visitor15 = visitor.split();

      while (true) {
        Object nextKey, nextValue;

        if (index < block.count-7) {

          Object key1 = block.keys[index];
          Object value1 = block.valueAt(index);
          index++;

          Object key2 = block.keys[index];
          Object value2 = block.valueAt(index);
          index++;

          Object key3 = block.keys[index];
          Object value3 = block.valueAt(index);
          index++;

          Object key4 = block.keys[index];
          Object value4 = block.valueAt(index);
          index++;

          Object key5 = block.keys[index];
          Object value5 = block.valueAt(index);
          index++;

          Object key6 = block.keys[index];
          Object value6 = block.valueAt(index);
          index++;

          Object key7 = block.keys[index];
          Object value7 = block.valueAt(index);
          index++;

          Object key8 = block.keys[index];
          Object value8 = block.valueAt(index);
          index++;

          Object key9 = block.keys[index];
          Object value9 = block.valueAt(index);
          index++;

          Object key10 = block.keys[index];
          Object value10 = block.valueAt(index);
          index++;

          Object key11 = block.keys[index];
          Object value11 = block.valueAt(index);
          index++;

          Object key12 = block.keys[index];
          Object value12 = block.valueAt(index);
          index++;

          Object key13 = block.keys[index];
          Object value13 = block.valueAt(index);
          index++;

          Object key14 = block.keys[index];
          Object value14 = block.valueAt(index);
          index++;

          Object key15 = block.keys[index];
          Object value15 = block.valueAt(index);
          index++;

          Object key16 = block.keys[index];
          Object value16 = block.valueAt(index);
          index++;

          // currentKey is set to the eighth key of the group.
          if (block.version == blockVersion) {
            currentKey = (K)key8;
            visitor.visit((K)key1, (V)value1);
            visitor1.visit((K)key2, (V)value2);
            visitor2.visit((K)key3, (V)value3);
            visitor3.visit((K)key4, (V)value4);
            visitor4.visit((K)key5, (V)value5);
            visitor5.visit((K)key6, (V)value6);
            visitor6.visit((K)key7, (V)value7);
            visitor7.visit((K)key8, (V)value8);
            visitor8.visit((K)key9, (V)value9);
            visitor9.visit((K)key10, (V)value10);
            visitor10.visit((K)key11, (V)value11);
            visitor11.visit((K)key12, (V)value12);
            visitor12.visit((K)key13, (V)value13);
            visitor13.visit((K)key14, (V)value14);
            visitor14.visit((K)key15, (V)value15);
            visitor15.visit((K)key16, (V)value16);
            continue;
          }
        } else if (index < block.count) {

          nextKey = block.keys[index];
          nextValue = block.valueAt(index);
          ++index;

          if (block.version == blockVersion) {
            currentKey = (K)nextKey;
            visitor.visit((K)nextKey, (V)nextValue);
            continue;
          }
        }

        if (!seekNext(true)) {
            visitor.merge(visitor1);
            visitor.merge(visitor2);
            visitor.merge(visitor3);
            visitor.merge(visitor4);
            visitor.merge(visitor5);
            visitor.merge(visitor6);
            visitor.merge(visitor7);
            visitor.merge(visitor8);
            visitor.merge(visitor9);
            visitor.merge(visitor10);
            visitor.merge(visitor11);
            visitor.merge(visitor12);
            visitor.merge(visitor13);
            visitor.merge(visitor14);
            visitor.merge(visitor15);
          return;
        }

        ++index;
        visitor.visit(currentKey, currentValue);
      }
    }

    /**
     * Splits 128 visitors on the first full batch. Each batch of SMALL_BLOCK_LENGTH entries goes
     * whole to the next visitor in rotation, and partial runs go to the original.
     */
    @SuppressWarnings("unchecked")
    void visitBatched() {

      ThreadedMapVisitor<K,V>[] visitors = null;
      int vin = 0;
      while (true) {
        if (index+SMALL_BLOCK_LENGTH <= block.count) {

          if (visitors == null) {
            visitors = new ThreadedMapVisitor[128];
            keyBuffer = new Object[SMALL_BLOCK_LENGTH];
            valueBuffer = new Object[SMALL_BLOCK_LENGTH];
            for (int i=0; i<visitors.length; i++) {
              visitors[i] = visitor.split();
            }
          }

          System.arraycopy(block.keys, index, keyBuffer, 0, SMALL_BLOCK_LENGTH);
          System.arraycopy(((ValueBlock)block).values, index, valueBuffer, 0, SMALL_BLOCK_LENGTH);

          if (block.version == blockVersion) {
            currentKey = (K) keyBuffer[keyBuffer.length-1];

            // vin cycles from 0 to 127, so the 129th batch goes back to visitor 0.
            MapVisitor<K,V> visitor = visitors[vin++];
            if (vin >= visitors.length) {
              vin = 0;
            }

            for (int i=0; i<SMALL_BLOCK_LENGTH; i++) {
              visitor.visit((K) keyBuffer[i], (V) valueBuffer[i]);
            }
            index += SMALL_BLOCK_LENGTH;
            continue;
          }
        } else if (index < block.count) {
          Object nextKey = block.keys[index];
          Object nextValue = block.valueAt(index);
          ++index;
          if (block.version == blockVersion) {
            currentKey = (K)nextKey;
            visitor.visit((K)nextKey, (V)nextValue);
            continue;
          }
        }

        // All 128 splits are merged into the original once the map is exhausted.
        if (!seekNext(true)) {
          if (visitors != null) {
            for (int i = 0; i<visitors.length; i++) {
              visitor.merge(visitors[i]);
            }
          }
          return;
        }

        ++index;
        visitor.visit(currentKey, currentValue);
      }
    }

    /**
     * Visits every entry in chain order, either through the shared Recycler or by walking the
     * blocks here.
     */
    @SuppressWarnings("unchecked")
    void visitDirect() {
      // larger maps are handed to the shared parallel visitor
      if (metaTree.size() >= SPLIT_THRESHOLD || metaTree.rootCount() != 0) {
        // The class lock makes creating the shared Recycler and traversing with it a single step,
        // so traversals through it run one at a time across all maps.
        synchronized (Recycler.class) {
          if (SHARED_RECYCLER == null) {
            SHARED_RECYCLER = new Recycler<>();
          }
          SHARED_RECYCLER.traverse(AirConcurrentMap.this, visitor);
        }
        return;
      }

      // Each block is read under its lock, taken hand over hand as size() walks the chain, so no
      // split or merge changes a block while it is visited.
      lockForUpdate(block);
      try {
        while (true) {

          int i = 0;
          int n = block.count;

          // The final block is visited straight from its arrays. Earlier blocks are first copied
          // into buffers sized to the block's key array.
          if (block.nextBlock == null) {
            while (i < n) {
              visitor.visit(block.keys[i], block.valueAt(i));
              ++i;
            }
          }
          else {
            Object[] mk = block.keys;

            if (keyBuffer == null) {
              int m = mk.length;
              keyBuffer = new Object[m];
              valueBuffer = new Object[m];
            }

            // index stays 0 in this method, so the copy always starts at the block's first slot.
            System.arraycopy(mk, index, keyBuffer, 0, n);

            Object[] mc = ((ValueBlock)block).values;

            System.arraycopy(mc, index, valueBuffer, 0, n);

            while (i < n) {
              visitor.visit((K)keyBuffer[i], (V) valueBuffer[i]);
              ++i;
            }
          }

          if (block.nextBlock == null) {
            break;
          }

          // Hand over hand as in size(): the successor is locked, then the current block released.
          Block<K,V> nextBlock = block.nextBlock;
          lockForUpdate(nextBlock);
          unlockBlock(block);
          block = nextBlock;
        }
      } finally {
        unlockBlock(block);
      }
    }

    @Override
    public final Object next() {
      return nextUnsupported();
    }
  }

  /*============================================================================*/

  final void lockMetaTree() {
    // Both methods delegate to the meta tree's pauseLocks and resumeLocks.
    metaTree.pauseLocks();
  }

  final void unlockMetaTree() {
    metaTree.resumeLocks();
  }

/*================================================================================*/

  void setDebugConcurrentTreeChanger(DebugConcurrentTreeChanger changer) {
    // Installs the hook run by debugChange; it fires only when DEBUG_CHANGER_ENABLED is set.
    debugChanger = changer;
  }

  /*============================================================================*/

  String validityTest() {
    // Returns null when no problem was found, otherwise one line per problem.
    return validate(false);
  }

  /**
   * Walks the chain from the initial block, checking each block's own validity, its meta-tree
   * registration, the key order across block boundaries and that only the chain's last block is
   * empty, while stepping a meta-tree value iterator alongside the chain. Messages accumulate
   * through appendDebugLine.
   */
  private String validate(boolean verbose) {

    String result = null;

    String s = metaTree.validityError();
    if (s != null) {
      result = appendDebugLine(result, 0, s);
    }

    if (verbose) {
      System.out.println("AirConcurrentMap validityTest");
    }

    int blockCount = 0;

    // The value iterator is not advanced for the initial block, whose LowSentinel registration is
    // checked separately below.
    Iterator<Block<K, V>> i = metaTree.values().iterator();

    Block<K,V> block = initialBlock;
    while (block != null) {
      String msg = block.validate();
      if (msg != null) {
        result = appendDebugLine(result, 0, msg);
      }

      if (verbose) {
        debugPrint("  block[" + blockCount + "]=" + (block.count != 0 ? block.keyAt(0) : null) + " size=" + block.count);
      }

      if (blockCount > 0) {
        if (!i.hasNext()) {
          result = appendDebugLine(result, 0, "iterator ended early: i=" + blockCount);
        }
        if (i.next() != block) {
          result = appendDebugLine(result, 0, "iterator mismatch: i=" + blockCount);
        }
      }


      if (block == initialBlock) {
        // The first block must be registered under LowSentinel.INSTANCE in the meta tree.
        Block<K, V> blockInMetaTree = metaTree.get(LowSentinel.INSTANCE);
        if (blockInMetaTree == null) {
          result = appendDebugLine(result, 0, "NegativeInfinity not in MetaTree");
        }
        if (blockInMetaTree != initialBlock) {
          result = appendDebugLine(result, 0, "NegativeInfinity not referring to initialBlock");
        }
      } else {
        if (block.count != 0) {
          K key = block.keyAt(0);
          Block<K, V> blockInMetaTree = metaTree.findValueBelow(key, false);
          if (blockInMetaTree == null) {
            result = appendDebugLine(result, 0, "LMT validityTest: blockInMetaTree == null: " +
                (key));
          }
          else if (block != blockInMetaTree) {
            result = appendDebugLine(result, 0, "LMT validityTest: key0 != mt key: " +
                (key) + " " + (blockInMetaTree.keyAt(0)));
          }
          // The last key of a block must be strictly below the first key of a non-empty successor;
          // for example, 30 followed by 30 is reported.
          if (block.nextBlock != null) {
            if (block.nextBlock.count > 0) {
              K lastKey = block.keyAt(block.count - 1);
              K firstKey = block.nextBlock.keyAt(0);
              if (compare(lastKey, firstKey) >= 0) {
                result = appendDebugLine(result, 0, "LMT AirTree corrupted: keyAtEnd >= nextKeyAtStart at " +
                    blockCount + ":" + lastKey + " " + firstKey);
              }
            }
          }
        }
        else {
          // An empty block is accepted only at the end of the chain.
          if (block.nextBlock != null) {
            result = appendDebugLine(result, 0, "empty block with block.nextBlock != null: i=" + blockCount);
          }
          else if (verbose) {
            debugPrint("  block[" + blockCount + "] empty");
          }
        }
      }

      if (block.nextBlock == null) {
        if (i.hasNext()) {
          result = appendDebugLine(result, 0, "iter not at end: i=" + blockCount);
        }
      }

      block = block.nextBlock;
      ++blockCount;
    }


    // Every meta key must equal the first key of the block it maps to.
    Iterator<K> i2 = metaTree.keySet().iterator();
    while (i2.hasNext()) {
      K key = i2.next();
      Block<K, V> blockInMetaTree = metaTree.get(key);
      K key0 = blockInMetaTree.keyAt(0);
      if (!key.equals(key0)) {
        result = appendDebugLine(result, 0, "LMT validityTest: key!=key0" +
            (key) + " " + (key0));
      }
    }

    return result;
  }

  /*================================================================================*/

  int getBlockCount() {
    // Counts the keys the meta tree's key set yields while holding its read lock; the loop
    // variable is unused, and one is added to the count.
    int count;
    metaTree.lock.readLock();
    count = 0;
    for (K key : metaTree.keySet()) {
      ++count;
    }
    metaTree.lock.readUnlock();
    return count + 1;
  }

  /**
   * Natural ordering casts to Comparable, so with no comparator set, keys that are not Comparable
   * throw ClassCastException.
   */
  public final int compare(K k1, K k2) {
    if (comparator == null) {
      return ((Comparable) k1).compareTo(k2);
    } else {
      return comparator.compare(k1, k2);
    }
  }

/*============================================================================*/

  // Assertions

  private static void assertInvariant(boolean condition) {
    // Checks run only when the assertions property was set at class load; a failure throws
    // RuntimeException, with the message when the second form is used.
    if (ASSERTIONS_ENABLED) {
      if (!condition) {
        throw new RuntimeException();
      }
    }
  }

  private static void assertInvariant(boolean condition, String message) {
    if (ASSERTIONS_ENABLED) {
      if (!condition) {
        throw new RuntimeException(message);
      }
    }
  }

  /*============================================================================*/

  abstract static class DebugConcurrentTreeChanger {
    /**
     * Its change() runs inside seek and seekBlock, after the covering block is found and before it
     * is locked.
     */
    abstract void change();
  }

  /*============================================================================*/

  private void debugChange() {
    if (DEBUG_CHANGER_ENABLED && debugChanger != null) {
      debugChanger.change();
    }
  }

  /*============================================================================*/

  private static final void debugPrint(Object s) {
    System.out.println(s);
  }

  /**
   * Starts the report from an empty string when needed, then appends one line: the current
   * thread's name in brackets, 4 * (i + 1) spaces, the message and a newline; i = 0 gives four
   * spaces.
   */
  private static final String appendDebugLine(String result, int i, Object s) {
    if (result == null) {
      result = "";
    }
    return result + "[" + Thread.currentThread().getName() + "]" +
    indent(i + 1) + (s) + "\n";
  }

  /**
   * Returns 4 * i spaces.
   */
  private static String indent(int i) {
    StringBuffer buf = new StringBuffer();
    for (int j = 0; j < i * 4; ++j) {
      buf.append(' ');
    }
    return buf.toString();
  }
}
