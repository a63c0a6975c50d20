/*
 * Exercises AirConcurrentMap against the rules of a concurrent navigable map, with TreeMap as the
 * reference for order and navigation. Tests grow maps until blocks split and then shrink them
 * until blocks merge, and expect validityTest to return null after each phase. Visits run
 * threaded, through the Sum visitor whose split count shows whether work was divided, and also
 * sequentially. Concurrency checks run under preemptive timeouts, so a lock left held fails the
 * test instead of hanging it. The last test drives the meta tree's BTreeMap, ConditionLock and
 * Recycler directly.
 */
package com.dorsavo.map.air;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsavo.map.lambda.MapReduceThreadedMapVisitor;
import com.dorsavo.map.visitor.MapVisitor;
import com.dorsavo.map.view.SubNavigableSet;
import com.dorsavo.map.visitor.ThreadedMapVisitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AirConcurrentMapTest {

	/** Even keys 0 to 2998 with value "v" + key: three blocks of 512. */
	private static AirConcurrentMap<Integer, String> evens() {
		AirConcurrentMap<Integer, String> map = new AirConcurrentMap<>();
		for (int i = 0; i < 3000; i += 2)
			map.put(i, "v" + i);
		return map;
	}

	/** Sums values; each split counts itself, so a test can tell whether the visit was threaded. */
	static final class Sum extends ThreadedMapVisitor<Integer, Long> {
		long total;
		int splits;

		@Override
		public void visit(Integer key, Long value) {
			total += value;
		}

		@Override
		public ThreadedMapVisitor<Integer, Long> split() {
			// Only the visitor that split is called on counts the split, and merge does not add a
			// child's count, so a root that never divided its work keeps zero.
			splits++;
			return new Sum();
		}

		@Override
		public void merge(ThreadedMapVisitor<Integer, Long> child) {
			total += ((Sum) child).total;
		}
	}

	@Test
	void worksAsAMapWhileBlocksSplitAndMerge() {
		AirConcurrentMap<Integer, String> map = new AirConcurrentMap<>();
		assertTrue(map.isEmpty());
		for (int i = 0; i < 2000; i++)
			assertNull(map.put(i, "v" + i));
		assertEquals(2000, map.size());
		assertTrue(map.getBlockCount() > 3, "2000 entries do not fit in blocks of 512");
		assertNull(map.validityTest());
		assertEquals("v1234", map.get(1234));
		assertNull(map.get(5000));

		// putIfAbsent on a present key returns the current value and leaves it, which is why
		// replace then sees "v5".
		assertEquals("v5", map.putIfAbsent(5, "x"));
		assertNull(map.putIfAbsent(5000, "x"));
		assertEquals("v5", map.replace(5, "y"));
		assertNull(map.replace(6000, "y"));
		assertFalse(map.containsKey(6000));
		// The three-argument replace swaps only when the current value matches, so "wrong" leaves
		// "y" and the next call moves it to "z".
		assertFalse(map.replace(5, "wrong", "z"));
		assertTrue(map.replace(5, "y", "z"));
		AirConcurrentMap<Integer, String> full = new AirConcurrentMap<>();
		// Even keys 0 to 1022 give exactly 512 entries and 5 falls inside their range, so the
		// refused replace must neither insert nor change the size.
		for (int i = 0; i < 1024; i += 2)
			full.put(i, "v");
		assertFalse(full.replace(5, "v", "w"), "an absent key in a full block");
		assertEquals(512, full.size());
		assertEquals("z", map.get(5));
		assertFalse(map.remove(7, "wrong"));
		assertTrue(map.remove(7, "v7"));
		assertFalse(map.containsKey(7));
		assertTrue(map.containsKey(8));
		assertTrue(map.containsValue("v8"));
		assertFalse(map.containsValue("v7"));

		int blocks = map.getBlockCount();
		for (int i = 0; i < 1900; i++)
			map.remove(i);
		assertTrue(map.getBlockCount() < blocks, "emptied blocks merge");
		assertNull(map.validityTest());
		// Removing 0 to 1899 leaves 1900 to 1999, which is 100 keys, plus 5000 from the earlier
		// putIfAbsent: 101 in all. Keys 5 and 7 were already inside the removed range.
		assertEquals(101, map.size());
		assertFalse(map.isEmpty());

		map.clear();
		assertTrue(map.isEmpty());
		assertEquals(0, map.size());
		assertNull(map.get(1950));
		assertThrows(NullPointerException.class, () -> map.put(null, "a"));
		assertThrows(NullPointerException.class, () -> map.put(1, null));
		assertThrows(NullPointerException.class, () -> map.get(null));
	}

	@Test
	void navigationMatchesASortedMapAcrossBlockEdges() {
		AirConcurrentMap<Integer, String> map = evens();
		TreeMap<Integer, String> expected = new TreeMap<>(map);
		// k from -2 to 3002 probes below the first key, each odd gap, each even key and past the
		// last key 2998.
		for (int k = -2; k < 3003; k++) {
			String at = "at " + k;
			assertEquals(expected.floorKey(k), map.floorKey(k), at);
			assertEquals(expected.ceilingKey(k), map.ceilingKey(k), at);
			assertEquals(expected.lowerKey(k), map.lowerKey(k), at);
			assertEquals(expected.higherKey(k), map.higherKey(k), at);
			assertEquals(expected.floorEntry(k), map.floorEntry(k), at);
			assertEquals(expected.ceilingEntry(k), map.ceilingEntry(k), at);
			assertEquals(expected.lowerEntry(k), map.lowerEntry(k), at);
			assertEquals(expected.higherEntry(k), map.higherEntry(k), at);
		}
		assertEquals(0, map.firstKey());
		assertEquals(Map.entry(0, "v0"), map.firstEntry());
		assertEquals(2998, map.lastKey());
		assertEquals(Map.entry(2998, "v2998"), map.lastEntry());

		assertEquals(Map.entry(0, "v0"), map.pollFirstEntry());
		assertEquals(Map.entry(2998, "v2998"), map.pollLastEntry());
		assertEquals(2, map.firstKey());
		assertEquals(2996, map.lastKey());
		int polled = 0;
		while (map.pollLastEntry() != null)
			polled++;
		// Polling 0 and 2998 first leaves 1500 - 2 = 1498 entries for the loop, which stops at the
		// first null.
		assertEquals(1498, polled);
		assertNull(map.firstEntry());
		assertNull(map.lastEntry());
		assertNull(map.pollFirstEntry());
		assertThrows(NoSuchElementException.class, map::firstKey);
		assertThrows(NoSuchElementException.class, map::lastKey);
	}

	@Test
	void viewsFollowKeyOrderAndRefuseKeysOutsideTheirRange() {
		AirConcurrentMap<Integer, String> map = evens();
		List<Integer> keys = new ArrayList<>(map.keySet());
		assertEquals(1500, keys.size());
		assertEquals(new ArrayList<>(new TreeMap<>(map).keySet()), keys);
		assertEquals(keys, new ArrayList<>(map.navigableKeySet()));
		assertEquals("v2", new ArrayList<>(map.values()).get(1));
		assertEquals(Map.entry(2, "v2"), new ArrayList<>(map.entrySet()).get(1));
		List<Integer> descending = new ArrayList<>(map.descendingKeySet());
		assertEquals(2998, descending.get(0));
		assertEquals(1500, descending.size());
		// In the descending view, headMap(2994) holds the keys that come before 2994 in descending
		// order, which are 2998 and 2996.
		assertEquals(Arrays.asList(2998, 2996), new ArrayList<>(map.descendingMap().headMap(2994).keySet()));

		assertEquals(Arrays.asList(10, 12, 14, 16, 18), new ArrayList<>(map.subMap(10, 20).keySet()));
		assertEquals(Arrays.asList(10, 12, 14, 16, 18, 20), new ArrayList<>(map.subMap(10, true, 20, true).keySet()));
		assertEquals(Arrays.asList(0, 2, 4), new ArrayList<>(map.headMap(6).keySet()));
		assertEquals(Arrays.asList(2996, 2998), new ArrayList<>(map.tailMap(2994, false).keySet()));
		assertEquals(Arrays.asList(18, 16), new ArrayList<>(map.subMap(14, false, 20, false).descendingKeySet()));
		NavigableMap<Integer, String> sub = map.subMap(10, 20);
		assertEquals(14, sub.floorKey(15));
		assertNull(sub.higherKey(18));
		// sub covers [10, 20), so 30 is refused. headMap(10) excludes 10, and tailMap(10) starts
		// at 10, so 8 is refused. A subMap of sub reaching past 20 is refused as well.
		assertThrows(IllegalArgumentException.class, () -> sub.put(30, "x"));
		assertThrows(IllegalArgumentException.class, () -> map.headMap(10).put(10, "x"));
		assertThrows(IllegalArgumentException.class, () -> map.tailMap(10).put(8, "x"));
		assertThrows(IllegalArgumentException.class, () -> sub.subMap(12, 30));
		sub.put(11, "v11");
		assertEquals("v11", map.get(11));

		// The evens divisible by 4 are 0, 4 … 2996, which is 750 keys. 1500 - 750 leaves 750, plus
		// the 11 put through sub, giving 751.
		Iterator<Integer> it = map.keySet().iterator();
		while (it.hasNext())
			if (it.next() % 4 == 0)
				it.remove();
		assertEquals(751, map.size());
		assertEquals(2, map.firstKey());
		assertFalse(map.keySet().add(2), "a key set's add keeps the value");
		assertEquals("v2", map.get(2));
		// The keys left in [10, 20) are 10, 11, 14 and 18, so the first next gives 10 and the one
		// after the removal gives 11.
		Iterator<Integer> inSub = map.subMap(10, 20).keySet().iterator();
		assertEquals(10, inSub.next());
		assertTrue(inSub.hasNext());
		inSub.remove();
		assertEquals(11, inSub.next(), "remove after hasNext takes the element next returned");
		assertFalse(map.containsKey(10));

		// Views of nothing: no first element to start from.
		new AirConcurrentMap<Integer, String>().headMap(5).clear();
		TreeSet<Integer> none = new TreeSet<>();
		assertNull(new SubNavigableSet<>(null, true, 5, false, none).pollFirst());
		assertNull(new SubNavigableSet<>(5, true, null, false, none).pollLast());
		new SubNavigableSet<>(null, true, 5, false, none).clear();

		// Under reverseOrder, iteration runs c, b, a. floorKey("bb") is the greatest key not after
		// "bb" in that order, which is "c".
		AirConcurrentMap<String, Integer> reversed = new AirConcurrentMap<>(Comparator.reverseOrder());
		for (String k : Arrays.asList("b", "a", "c"))
			reversed.put(k, 1);
		assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<>(reversed.keySet()));
		assertEquals("c", reversed.floorKey("bb"));
	}

	@Test
	void visitsEveryEntryInOrderOrSplitAcrossWorkers() {
		AirConcurrentMap<Integer, Long> map = new AirConcurrentMap<>();
		long expected = 0;
		// The keys 0 to 99999 used as values sum to 99999 * 100000 / 2 = 4999950000, past int
		// range, hence the long total.
		for (int i = 0; i < 100000; i++) {
			map.put(i, (long) i);
			expected += i;
		}
		List<Integer> visited = new ArrayList<>();
		evens().visit(new MapVisitor<Integer, String>() {
			@Override
			public void visit(Integer key, String value) {
				assertEquals("v" + key, value);
				visited.add(key);
			}
		});
		assertEquals(new ArrayList<>(evens().keySet()), visited);

		// This visitor returns itself from split, merges nothing and throws an Error at key 500,
		// so the test sees whether a failure inside a worker is rethrown to visit's caller.
		ThreadedMapVisitor<Integer, Long> failing = new ThreadedMapVisitor<Integer, Long>() {
			@Override
			public void visit(Integer key, Long value) {
				if (key == 500)
					throw new StackOverflowError();
			}

			@Override
			public ThreadedMapVisitor<Integer, Long> split() {
				return this;
			}

			@Override
			public void merge(ThreadedMapVisitor<Integer, Long> child) {
			}
		};
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(StackOverflowError.class, () -> map.visit(failing)),
				"an Error in a worker reaches the caller");

		Sum threaded = new Sum();
		map.visit(threaded);
		assertEquals(expected, threaded.total);
		assertTrue(threaded.splits > 0);
		Sum sequential = new Sum();
		// Turning threading off on one visitable gives the same sum with no splits. A later
		// getVisitable call splits again, so the setting does not carry over to the next
		// visitable.
		map.getVisitable().setThreadingAllowed(false).visit(sequential);
		assertEquals(expected, sequential.total);
		assertEquals(0, sequential.splits);
		Sum allowed = new Sum();
		map.getVisitable().visit(allowed);
		assertEquals(expected, allowed.total);
		assertTrue(allowed.splits > 0);

		long[] total = { 0 };
		map.forEach((k, v) -> total[0] += v);
		assertEquals(expected, total[0]);
		assertEquals(expected, map.keySet().stream().mapToLong(Integer::longValue).sum());
		assertEquals(expected, map.values().stream().mapToLong(Long::longValue).sum());
		assertEquals(expected, map.entrySet().stream().mapToLong(Map.Entry::getValue).sum());
		Spliterator<Map.Entry<Integer, Long>> entries = map.entrySet().spliterator();
		// The first tryAdvance consumes key 0, whose value is 0, so the remaining entries still
		// sum to expected.
		assertTrue(entries.tryAdvance(e -> assertEquals(0, e.getKey())));
		total[0] = 0;
		entries.forEachRemaining(e -> total[0] += e.getValue());
		assertEquals(expected, total[0]);
		assertEquals(Arrays.asList(0, 2, 4), evens().keySet().stream().limit(3).collect(Collectors.toList()));
	}

	@Test
	void serializesClonesAndCopies() throws Exception {
		AirConcurrentMap<Integer, String> map = evens();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(map);
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertInstanceOf(AirConcurrentMap.class, read);
		assertEquals(map, read);
		assertEquals(2998, ((AirConcurrentMap<?, ?>) read).lastKey());

		// Removing 0 from the clone leaves it in the original, so the two do not share entries.
		AirConcurrentMap<Integer, String> clone = map.clone();
		assertEquals(map, clone);
		clone.remove(0);
		assertTrue(map.containsKey(0));

		TreeMap<String, Integer> sorted = new TreeMap<>(Comparator.reverseOrder());
		sorted.put("a", 1);
		sorted.put("b", 2);
		// Copying a SortedMap keeps its comparator, so "b" comes first. A HashMap copy falls back
		// to natural order, and a copy with 64-entry blocks still equals the original.
		AirConcurrentMap<String, Integer> copy = new AirConcurrentMap<>(sorted);
		assertEquals(sorted.comparator(), copy.comparator());
		assertEquals("b", copy.firstKey());
		assertEquals(Map.of(1, "a", 2, "b"), new AirConcurrentMap<>(new HashMap<>(Map.of(1, "a", 2, "b"))));
		assertEquals(map, new AirConcurrentMap<>(map, new AirConcurrentMap.Options().setLeafBlockLength(64)));
	}

	@Test
	void blocksOfOtherLengthsSplitMergeAndAreVisited() {
		AirConcurrentMap<Integer, Integer> map = new AirConcurrentMap<>(new AirConcurrentMap.Options().setLeafBlockLength(64));
		// 20000 / 64 is 312.5, so even full blocks number at least 313, above the 300 checked.
		for (int i = 0; i < 20000; i++)
			map.put(i, i);
		assertTrue(map.getBlockCount() > 300);
		assertNull(map.validityTest());
		for (int i = 0; i < 19990; i++)
			assertEquals(i, map.remove(i));
		assertEquals(10, map.size());
		assertTrue(map.getBlockCount() < 5);
		assertNull(map.validityTest());
		assertEquals(19990, map.firstKey());
		// The visit's workers serve every map: one of longer blocks after one of shorter blocks.
		assertEquals(10L, count(map));
		AirConcurrentMap<Integer, Integer> longer = new AirConcurrentMap<>(new AirConcurrentMap.Options().setLeafBlockLength(1024));
		for (int i = 0; i < 2000; i++)
			longer.put(i, i);
		assertEquals(2000L, count(longer));
	}

	private static long count(AirConcurrentMap<Integer, Integer> map) {
		// Maps every entry to 1 and sums from 0 with Long::sum, so the result is the entry count.
		return new MapReduceThreadedMapVisitor<Integer, Integer, Long>((k, v) -> 1L, 0L, Long::sum).getResult(map);
	}

	@Test
	void threadsPuttingRemovingAndPollingLeaveExactlyWhatTheyLeft() {
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			ExecutorService pool = Executors.newFixedThreadPool(4);
			try {
				AirConcurrentMap<Integer, Integer> map = new AirConcurrentMap<>();
				List<Future<?>> jobs = new ArrayList<>();
				// Thread t writes only keys congruent to t modulo 4, so no two threads touch the
				// same key and each remove must find its own value.
				for (int t = 0; t < 4; t++) {
					int thread = t;
					jobs.add(pool.submit(() -> {
						for (int i = 0; i < 20000; i++)
							map.put(i * 4 + thread, i);
						for (int i = 0; i < 20000; i += 2)
							assertEquals(i, map.remove(i * 4 + thread));
					}));
				}
				for (Future<?> job : jobs)
					job.get();
				// Each thread keeps its 10000 odd i values, so 4 * 10000 = 40000 remain. Key k
				// survives exactly when k / 4 is odd.
				assertEquals(40000, map.size());
				for (int k = 0; k < 80000; k++)
					assertEquals((k / 4) % 2 == 1, map.containsKey(k), "key " + k);

				// Pollers beside writers: each key ends polled, removed by its writer, or still in the map.
				AirConcurrentMap<Integer, Integer> polled = new AirConcurrentMap<>();
				for (int i = 0; i < 100000; i++)
					polled.put(i, i);
				Set<Integer> taken = ConcurrentHashMap.newKeySet();
				AtomicInteger removed = new AtomicInteger();
				jobs.clear();
				jobs.add(pool.submit(() -> {
					for (int i = 0; i < 300000; i++) {
						Map.Entry<Integer, Integer> last = polled.pollLastEntry();
						if (last != null)
							taken.add(last.getKey());
						if (i % 8 == 0 && (last = polled.pollFirstEntry()) != null)
							taken.add(last.getKey());
					}
				}));
				// The writers' bases keep their keys apart from 0 to 99999 and from each other, so
				// 100000 + 3 * 100000 = 400000 keys must each land in exactly one of taken,
				// removed or the map.
				for (int w = 1; w <= 3; w++) {
					int base = w * 1000000;
					jobs.add(pool.submit(() -> {
						for (int i = 0; i < 100000; i++) {
							polled.put(base + i, i);
							// A remove that loses its key to the poller returns null and is not
							// counted, because the poller has already added that key to taken.
							if (i % 2 == 0 && polled.remove(base + i) != null)
								removed.incrementAndGet();
						}
					}));
				}
				for (Future<?> job : jobs)
					job.get();
				assertEquals(400000, taken.size() + removed.get() + polled.size());
				for (Integer k : taken)
					assertFalse(polled.containsKey(k));
				assertNull(polled.validityTest());

				// pollLastEntry, clear and size beside a writer: a poll that finds nothing releases its
				// block, and size releases the blocks it locked.
				AirConcurrentMap<Integer, Integer> cleared = new AirConcurrentMap<>();
				AtomicBoolean writing = new AtomicBoolean(true);
				jobs.clear();
				jobs.add(pool.submit(() -> {
					while (writing.get())
						cleared.pollLastEntry();
				}));
				jobs.add(pool.submit(() -> {
					while (writing.get())
						cleared.size();
				}));
				jobs.add(pool.submit(() -> {
					while (writing.get())
						cleared.clear();
				}));
				jobs.add(pool.submit(() -> {
					for (int i = 0; i < 300000; i++)
						cleared.put(i % 5000, i);
					writing.set(false);
				}));
				for (Future<?> job : jobs)
					job.get();

				// Threaded visits beside readers: a drain holds new readers back and the last one out wakes it.
				AtomicBoolean reading = new AtomicBoolean(true);
				jobs.clear();
				// Two readers call get on random keys while 50 threaded counts must each still see
				// all 40000 entries.
				for (int r = 0; r < 2; r++)
					jobs.add(pool.submit(() -> {
						while (reading.get())
							map.get(ThreadLocalRandom.current().nextInt(80000));
					}));
				for (int v = 0; v < 50; v++)
					assertEquals(40000L, count(map));
				reading.set(false);
				for (Future<?> job : jobs)
					job.get();
			} finally {
				// Runs even when an assertion fails, interrupting any job still looping.
				pool.shutdownNow();
			}
		});
	}

	@Test
	void theMetaTreeTheLatchesAndTheVisitWorkersKeepTheirRules() throws Exception {
		BTreeMap<Integer, Integer> tree = new BTreeMap<>();
		assertTrue(tree.isEmpty());
		tree.put(1, 1);
		assertFalse(tree.isEmpty());

		// A replace refused for its null value takes the writer's turn first, so it releases no
		// other writer's hold.
		tree.lock.writeLock();
		AtomicBoolean wrote = new AtomicBoolean();
		Thread refused = new Thread(() -> assertThrows(NullPointerException.class, () -> tree.replace(1, null, 2)));
		Thread writer = new Thread(() -> wrote.set(tree.put(2, 2) == null));
		refused.start();
		writer.start();
		// The sleep gives both threads time to reach the lock before the check that the put has
		// not yet happened.
		Thread.sleep(200);
		assertFalse(wrote.get(), "a second writer beside the first");
		tree.lock.writeUnlock();
		refused.join();
		writer.join();
		assertTrue(wrote.get());

		// While the exclusive hold is on, lockShared waits. After unlock the reader gets in, and
		// tryLock then succeeds because the reader released its shared hold.
		ConditionLock latch = new ConditionLock();
		latch.lock();
		AtomicBoolean shared = new AtomicBoolean();
		Thread reader = new Thread(() -> {
			latch.lockShared();
			shared.set(true);
			latch.unlockShared();
		});
		reader.start();
		Thread.sleep(100);
		assertFalse(shared.get(), "a shared holder beside the exclusive one");
		latch.unlock();
		reader.join();
		assertTrue(shared.get());
		assertTrue(latch.tryLock());

		// Each Recycler's workers serve that Recycler.
		Recycler<Integer, Long> first = new Recycler<>();
		// A second Recycler is built and dropped, yet first.traverse must still finish on first's
		// workers. The values 0 to 99 sum to 4950.
		new Recycler<Integer, Long>();
		AirConcurrentMap<Integer, Long> map = new AirConcurrentMap<>();
		for (int i = 0; i < 100; i++)
			map.put(i, (long) i);
		Sum sum = new Sum();
		first.traverse(map, sum);
		assertEquals(4950, sum.total);
	}
}
