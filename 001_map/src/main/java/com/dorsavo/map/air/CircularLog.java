/*
 * Keeps a fixed-size ring of debug records, each made of a thread, an entry, a value, an extra
 * object, an integer tag and two flags, stored in parallel arrays indexed by slot. A writer claims
 * the next slot with a compare-and-set on writeIndex and then fills that slot in each array. Once
 * sampleCount records have been written, each new record overwrites the oldest one. dump prints a
 * thread dump followed by every non-empty slot from oldest to newest, and dumpToFile and
 * DelayedDumpThread send that output to dumpFile.
 */
package com.dorsavo.map.air;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Recording of actions in a circular log for debugging. The log can be
 * dumped together with a thread dump.
 */
class CircularLog {
	/**
	 * When false, record and recordTimed do nothing.
	 */
	static final boolean RECORDING = true;
	static final boolean TIMESTAMPING = true;
	static final int DEFAULT_SIZE = 10000;
	static final boolean VERBOSE = false;
	private String dumpFile;
	private int sampleCount;
	private long[] timestamps;
	private Thread[] threads;
	private Object[] entries;
	private Object[] values;
	private Object[] extras;
	private int[] tags;
	private boolean[] flagged;
	private boolean[] warned;
	private long lastDumpTime;
	public volatile boolean initialized;
	public AtomicInteger counter = new AtomicInteger();
	/**
	 * Slot written last; it starts at 0, so the first record lands in slot 1, and slot 0 is first
	 * used when the ring wraps.
	 */
	private AtomicInteger writeIndex = new AtomicInteger();

	/**
	 * Printed after the log contents in each dump.
	 */
	private volatile String label = "";
	/**
	 * Set for the duration of dump; while it is set, each record call first sleeps 1 ms, which
	 * slows writers but does not stop them.
	 */
	private volatile boolean dumping;

	CircularLog(String dumpFile) {
		this(dumpFile, DEFAULT_SIZE);
	}

	CircularLog(String dumpFile, int sampleCount) {
		this.dumpFile = dumpFile;
		this.sampleCount = sampleCount;
		timestamps = new long[sampleCount];
		threads = new Thread[sampleCount];
		entries = new Object[sampleCount];
		values = new Object[sampleCount];
		extras = new Object[sampleCount];
		tags = new int[sampleCount];
		flagged = new boolean[sampleCount];
		warned = new boolean[sampleCount];
	}

	/**
	 * Same as recordTimed but without reading the clock; the timestamp of the claimed slot is not
	 * written.
	 */
	public final void record(Object entry, Object value, Object extra,
			int tag, boolean flag, boolean warn) {
		if (CircularLog.RECORDING) {
			// An interrupt during the pause is restored on the thread rather than thrown.
			if (dumping) try{Thread.sleep(1);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			int slot;
			// Retries until no other writer moved writeIndex in between, so concurrent writers get
			// distinct slots; with sampleCount 10000 and writeIndex 9999, for example, the slot is
			// 0.
			for (;;) {
				int writeIndexBefore = writeIndex.get();
				slot = (writeIndexBefore + 1) % sampleCount;
				if (writeIndex.compareAndSet(writeIndexBefore, slot))
					break;
			}
			threads[slot] = Thread.currentThread();
			entries[slot] = entry;
			values[slot] = value;
			extras[slot] = extra;
			tags[slot] = tag;
			this.flagged[slot] = flag;
			warned[slot] = warn;
		}
	}

	public final void recordTimed(Object entry, Object value, Object extra,
			int tag, boolean flag, boolean warn) {
		if (CircularLog.RECORDING) {
			if (dumping) try{Thread.sleep(1);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			int slot;
			for (;;) {
				int writeIndexBefore = writeIndex.get();
				slot = (writeIndexBefore + 1) % sampleCount;
				if (writeIndex.compareAndSet(writeIndexBefore, slot))
					break;
			}
			timestamps[slot] = System.currentTimeMillis();
			threads[slot] = Thread.currentThread();
			entries[slot] = entry;
			values[slot] = value;
			extras[slot] = extra;
			tags[slot] = tag;
			this.flagged[slot] = flag;
			warned[slot] = warn;
		}
	}

	/**
	 * Opens dumpFile afresh, replacing its content, and closes it through try-with-resources; any
	 * failure is printed rather than thrown.
	 */
	public void dumpToFile() {
		try (PrintStream ps = new PrintStream(new FileOutputStream(dumpFile))) {
			dump(ps);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void dump(PrintStream ps) {
		dumping=true;
		ps.println("************** AirTree Circular Log Dump ****************");
		ps.println("dumpFile: " + dumpFile);
		ps.println("date: " + new Date());
		ps.println("sampleCount: " + sampleCount);

		try {
			ps.println("\n-------- Thread  Dump -------- ");
			// Under a security manager this may throw SecurityException, in which case the
			// omission is noted and the log is still printed.
			Map<Thread, StackTraceElement[]> stm = Thread.getAllStackTraces();
			Iterator<Thread> ti = stm.keySet().iterator();
			while (ti.hasNext()) {
				Thread t = ti.next();
				ps.println(t);
				StackTraceElement[] ste = stm.get(t);
				for (int i = 0; i < ste.length; i++) {
					ps.println(ste[i]);
				}
				ps.println();
			}
		} catch (SecurityException ex) {
			ps.println("(Stack traces omitted due to SecurityException");
		}

		ps.println("\n-------- DorsaVo Circular Log Contents -------- ");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSSZ");
		// start at the oldest slot, just after the last one written
		int logIndex = (writeIndex.get() + 1) % sampleCount;
		// [i] numbers records by age, 0 for the oldest; with sampleCount 4 and writeIndex 2, for
		// example, slots are visited in the order 3, 0, 1, 2, and never-written slots have a null
		// entry and are skipped.
		for (int i = 0; i < sampleCount; i++) {
			if (entries[logIndex] != null) {
				// A zero timestamp, as in slots filled by record, prints as blanks.
				String ts = timestamps[logIndex] != 0 ? sdf.format(new Date(
						timestamps[logIndex])) : "                            ";
				String txtName = threads[logIndex] != null ? threads[logIndex]
						.getName() : "";
				String txt = padLeft("[" + i + "] ", 7) + ts + " "
						+ padLeft(" " + tags[logIndex], 4) + " "
						+ (this.flagged[logIndex] ? "f" : " ") + " "
						+ (warned[logIndex] ? "w" : " ") + " "
						+ padRight(entries[logIndex], 12) + " "
						+ padRight(values[logIndex], 10) + " "
						+ padRight(extras[logIndex], 10) + " " + txtName;
				ps.println(txt);
			}
			logIndex = (logIndex + 1) % sampleCount;
		}
		ps.println(label);

		ps.println("************** DorsaVo Circular Log Dump End ************");
		dumping=false;
	}

	/**
	 * Starts itself on construction, sleeps DELAY_MS (10 seconds), then writes a dump to dumpFile,
	 * replacing any earlier one; interruption or I/O failure is printed rather than thrown.
	 */
	class DelayedDumpThread extends Thread {
		static final long DELAY_MS = 10000L;

		DelayedDumpThread() {
			start();
		}

		@Override
		public void run() {
			try {
				Thread.sleep(DELAY_MS);
				try (PrintStream ps = new PrintStream(new FileOutputStream(
						CircularLog.this.dumpFile))) {
					CircularLog.this.dump(ps);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Pads with leading spaces up to length; null prints as empty and longer text is returned
	 * uncut, so padLeft("[5] ", 7) gives three spaces followed by "[5] ".
	 */
	static String padLeft(Object objIn, int length) {
		String in = objIn == null ? "" : objIn.toString();
		final int n = in.length();

		if (n >= length)
			return in;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length - n; i++)
			buf.append(' ');
		buf.append(in);
		return buf.toString();
	}

	/**
	 * Mirror of padLeft that pads with trailing spaces.
	 */
	static String padRight(Object objIn, int length) {
		String in = objIn == null ? "" : objIn.toString();
		final int n = in.length();

		if (n >= length)
			return in;
		StringBuffer buf = new StringBuffer();
		buf.append(in);
		for (int i = 0; i < length - n; i++)
			buf.append(' ');
		return buf.toString();
	}
}
