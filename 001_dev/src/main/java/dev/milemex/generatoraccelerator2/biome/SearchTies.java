package dev.milemex.generatoraccelerator2.biome;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

/**
 * A per-thread watch over a search: records whether its answer could have
 * gone another way on a near tie, so the caller can decline to keep it.
 */
public final class SearchTies {
	private SearchTies() {}

	/**
	 * Count of open watches across all threads; zero lets watching() and unsure() skip the
	 * thread-local read.
	 */
	private static final AtomicInteger WATCHING = new AtomicInteger();

	public static final class Watch {
		/**
		 * on marks an open watch; unsure is reset by start() and read by end().
		 */
		boolean on, unsure;
	}

	private static final ThreadLocal<Watch> WATCH = ThreadLocal.withInitial(Watch::new);

	/**
	 * Opens this thread's watch, or returns null when one is already open (the
	 * outer watch then covers the nested search).
	 */
	@Nullable
	public static Watch start() {
		Watch watch = WATCH.get();
		// The nested caller gets null and must not call end(); the outer owner closes the watch.
		if (watch.on) return null;
		watch.on = true;
		watch.unsure = false;
		WATCHING.incrementAndGet();
		return watch;
	}

	/** Close the watch, returning true when the search it covered was sure. */
	public static boolean end(Watch watch) {
		// Must be called exactly once per non-null start(), or WATCHING drifts and watching()
		// stays on longer than needed.
		watch.on = false;
		WATCHING.decrementAndGet();
		return !watch.unsure;
	}

	/** Whether this thread has a watch open. */
	public static boolean watching() { return WATCHING.get() != 0 && WATCH.get().on; }

	/** Reasons passed to {@link #unsure}, each indexing {@link #REASONS}. */
	public static final int TIE = 0;
	public static final int BIOLITH_FIRST = 1;
	public static final int BIOLITH_SECOND = 2;
	public static final int UNSEEN = 3;

	/** Per-reason counts of flagged searches. Never reset. */
	public static final LongAdder[] REASONS = {
			new LongAdder(),
			new LongAdder(),
			new LongAdder(),
			new LongAdder()
	};

	/**
	 * Record that the current watch was unsure for {@code reason}. Does nothing
	 * when this thread has no watch open.
	 */
	public static void unsure(int reason) {
		if (WATCHING.get() != 0) {
			Watch watch = WATCH.get();
			if (watch.on) {
				watch.unsure = true;
				// reason must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
				REASONS[reason].increment();
			}
		}
	}
}
