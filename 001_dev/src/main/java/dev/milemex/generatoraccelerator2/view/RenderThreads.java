package dev.milemex.generatoraccelerator2.view;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.TracingExecutor;

import org.slf4j.Logger;

/**
 * Picks the tracing executors used for section meshing and the visibility graph. When enabled, each
 * gets its own lazily created pool instead of the executor vanilla passes in: meshing gets a pool
 * sized by {@link #meshThreads()}, the visibility graph a single thread. The pools are never reset.
 */
public final class RenderThreads {

	private static final Logger LOGGER = Ga2Log.get("Render");

	/**
	 * Kill switch: {@code -Dgeneratoraccelerator2.renderThreads=false} falls back to the executors
	 * vanilla passes in.
	 */
	public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.renderThreads"));

	/**
	 * Frees stale section meshes ({@link SectionBuffers}); {@code -Dgeneratoraccelerator2.freeSectionBuffers=false}
	 * keeps them.
	 */
	public static final boolean FREE_SECTION_BUFFERS = !"false".equals(System.getProperty("generatoraccelerator2.freeSectionBuffers"));

	/**
	 * Seconds a section must be out of view before its mesh may be evicted;
	 * {@code -Dgeneratoraccelerator2.evictHiddenSections=0} turns eviction off.
	 */
	public static final int EVICT_HIDDEN_SECONDS = Integer.getInteger("generatoraccelerator2.evictHiddenSections", 60);

	/** Chunks the camera must have moved since a section was last seen before it is evicted. */
	public static final int EVICT_TRAVEL_CHUNKS = Integer.getInteger("generatoraccelerator2.evictTravelChunks", 8);

	/** Chunks from the camera within which sections are never evicted. */
	public static final int EVICT_MIN_CHUNKS = Integer.getInteger("generatoraccelerator2.evictMinChunks", 8);


	private static volatile TracingExecutor mesh;
	private static volatile TracingExecutor graph;

	private RenderThreads() {}

	public static TracingExecutor mesh(TracingExecutor vanilla) {
		if (!ENABLED) {
			return vanilla;
		}
		// Double-checked locking: the volatile read here skips the lock once the pool exists, and
		// the second read under the lock keeps two racing callers from each creating a pool.
		TracingExecutor e = mesh;
		if (e == null) {
			synchronized (RenderThreads.class) {
				e = mesh;
				if (e == null) {
					int threads = meshThreads();
					int priority = workerPriority();
					e = new TracingExecutor(pool("GA2 Section Mesh", threads, priority));
					mesh = e;
					LOGGER.info("section meshes: {} own threads at priority {} -> on (-Dgeneratoraccelerator2.renderThreads=false for the shared pool)", threads, priority);
				}
			}
		}
		return e;
	}

	public static TracingExecutor graph(TracingExecutor vanilla) {
		if (!ENABLED) {
			return vanilla;
		}
		TracingExecutor e = graph;
		if (e == null) {
			synchronized (RenderThreads.class) {
				e = graph;
				if (e == null) {
					// The single graph thread runs at least at priority 6, one above normal, so a
					// full rebuild is not starved by the mesh workers at the same priority.
					int priority = Math.max(workerPriority(), 6);
					e = new TracingExecutor(pool("GA2 Section Graph", 1, priority));
					graph = e;
					LOGGER.info("visibility graph: own thread at priority {} -> on", priority);
				}
			}
		}
		return e;
	}

	/**
	 * Mesh worker count: the {@code generatoraccelerator2.renderThreads.mesh} system property if set
	 * and positive (capped at {@code 64}), otherwise half the cores, between {@code 1} and {@code 8}.
	 */
	private static int meshThreads() {
		// Half the cores clamped to 1..8, e.g. 12 cores gives 6, 2 cores gives 1, 32 cores gives
		// 8.
		final int fallback = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));
		try {
			int n = Integer.parseInt(System.getProperty("generatoraccelerator2.renderThreads.mesh", "0"));
			// Zero, negative or unparsable values fall back to the core-based count; larger
			// requests are capped at 64.
			return n > 0 ? Math.min(n, 64) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Highest priority among the vanilla {@code Worker-Main-} threads, or normal priority if none are
	 * found.
	 */
	private static int workerPriority() {
		// Starts at 0, below any legal thread priority, so a result of 0 means no matching thread
		// was seen.
		int priority = 0;
		try {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("Worker-Main-")) {
					priority = Math.max(priority, t.getPriority());
				}
			}
		} catch (SecurityException ignored) {
			// not allowed to list threads; use the default below
		}
		return priority > 0 ? priority : Thread.NORM_PRIORITY;
	}

	/**
	 * A fixed pool of daemon threads whose core threads time out after 30s idle.
	 */
	private static ExecutorService pool(String name, int threads, int priority) {
		// One counter per pool, so thread names number from #1 within each pool.
		AtomicInteger ids = new AtomicInteger();
		ThreadPoolExecutor executor = new ThreadPoolExecutor(
				threads, threads,
				30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(),
				task -> {
					Thread thread = new Thread(task, name + " #" + ids.incrementAndGet());
					// Daemon threads keep these pools from holding the JVM open on exit, since
					// nothing shuts them down.
					thread.setDaemon(true);
					thread.setPriority(priority);
					thread.setUncaughtExceptionHandler((t, ex) -> LOGGER.error("uncaught exception on {}", t.getName(), ex));
					return thread;
				}
		);
		// Lets idle workers exit after 30s; with core equal to max and an unbounded queue, the
		// pool otherwise never shrinks.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
}
