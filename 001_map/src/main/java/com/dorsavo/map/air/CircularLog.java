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
	 * Fixed-size ring of debug records held in parallel arrays, one slot per record. Old records
	 * are overwritten once sampleCount records have wrapped.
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
	 * Index of the last slot written. It starts at 0, so the first record goes to slot 1.
	 */
	private AtomicInteger writeIndex = new AtomicInteger();

	private volatile String label = "";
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

	public final void record(Object entry, Object value, Object extra,
			int tag, boolean flag, boolean warn) {
		if (CircularLog.RECORDING) {
			// While dumping, writers pause 1 ms to slow overwriting of slots being printed. This
			// is not a lock, so writes can still interleave with the dump.
			if (dumping) try{Thread.sleep(1);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			int writeIndex2;
			for (;;) {
				int writeIndexBefore = writeIndex.get();
				// The CAS loop gives each thread a distinct slot, wrapping by modulo: with 10000
				// slots, 9999 is followed by 0. The slot's fields are then written one by one, so
				// a concurrent dump may see a mix of old and new fields.
				writeIndex2 = (writeIndexBefore + 1) % sampleCount;
				if (writeIndex.compareAndSet(writeIndexBefore, writeIndex2))
					break;
			}
			// record leaves timestamps alone, so the slot keeps the last time stored there. If it
			// was never timed, the dump shows it blank.
			threads[writeIndex2] = Thread.currentThread();
			entries[writeIndex2] = entry;
			values[writeIndex2] = value;
			extras[writeIndex2] = extra;
			tags[writeIndex2] = tag;
			this.flagged[writeIndex2] = flag;
			warned[writeIndex2] = warn;
		}
	}

	public final void recordTimed(Object entry, Object value, Object extra,
			int tag, boolean flag, boolean warn) {
		if (CircularLog.RECORDING) {
			if (dumping) try{Thread.sleep(1);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			int writeIndex2;
			for (;;) {
				int writeIndexBefore = writeIndex.get();
				writeIndex2 = (writeIndexBefore + 1) % sampleCount;
				if (writeIndex.compareAndSet(writeIndexBefore, writeIndex2))
					break;
			}
			timestamps[writeIndex2] = System.currentTimeMillis();
			threads[writeIndex2] = Thread.currentThread();
			entries[writeIndex2] = entry;
			values[writeIndex2] = value;
			extras[writeIndex2] = extra;
			tags[writeIndex2] = tag;
			this.flagged[writeIndex2] = flag;
			warned[writeIndex2] = warn;
		}
	}

	public void dumpToFile() {
		// FileOutputStream replaces any existing file. Failures are printed and swallowed so
		// that logging never throws into the caller.
		try (PrintStream ps = new PrintStream(new FileOutputStream(dumpFile))) {
			dump(ps);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void dump(PrintStream ps2) {
		dumping=true;
		ps2.println("************** AirTree Circular Log Dump ****************");
		ps2.println("dumpFile: " + dumpFile);
		ps2.println("date: " + new Date());
		ps2.println("sampleCount: " + sampleCount);

		try {
			ps2.println("\n-------- Thread  Dump -------- ");
			Map<Thread, StackTraceElement[]> stm = Thread.getAllStackTraces();
			Iterator<Thread> ti = stm.keySet().iterator();
			while (ti.hasNext()) {
				Thread t = ti.next();
				ps2.println(t);
				StackTraceElement[] ste = stm.get(t);
				for (int i = 0; i < ste.length; i++) {
					ps2.println(ste[i]);
				}
				ps2.println();
			}
		} catch (SecurityException ex) {
			ps2.println("(Stack traces omitted due to SecurityException");
		}

		ps2.println("\n-------- DorsaVo Circular Log Contents -------- ");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSSZ");
		// start at the oldest slot, just after the last one written
		int logIndex = (writeIndex.get() + 1) % sampleCount;
		for (int i = 0; i < sampleCount; i++) {
			// Slots never written have a null entry and are skipped. The printed index counts from
			// the oldest slot, not the array position.
			if (entries[logIndex] != null) {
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
				ps2.println(txt);
			}
			logIndex = (logIndex + 1) % sampleCount;
		}
		ps2.println(label);

		ps2.println("************** DorsaVo Circular Log Dump End ************");
		dumping=false;
	}

	/**
	 * Starts itself on construction and writes the dump to dumpFile ten seconds later.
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
	 * null becomes the empty string, and longer strings are returned untruncated: padLeft("[3] ",
	 * 7) gives three spaces then "[3] ".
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
