package dev.milemex.generatoraccelerator2.compat.chunky;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.memory.MemoryPressure;
import dev.milemex.generatoraccelerator2.scheduling.SchedulingConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

import org.slf4j.Logger;

/**
 * Keeps Chunky from asking the server for more at once than the server can
 * take.
 *
 * <p>The working count is computed from the configured value, the world
 * height, the number of processors and the maximum heap, and handed to Chunky
 * through its system property. Anyone who sets the property themselves keeps
 * their value.
 */
public final class ChunkyRequests {

	public static final String MOD_ID = "chunky";
	/** The system property Chunky reads its working count from. */
	static final String PROPERTY = "chunky.maxWorkingCount";

	private ChunkyRequests() {
	}

	/** Chunky's world classes, which hold its ticket types. */
	private static final String[] WORLD_CLASSES = {
		"org.popcraft.chunky.platform.NeoForgeWorld",
		"org.popcraft.chunky.platform.FabricWorld"
	};

	/** Chunky's own default, and the lowest count we hand out. */
	static final int CHUNKY_DEFAULT = 50;
	/** Requests allowed per available processor. */
	static final int PER_PROCESSOR = 16;
	/** Upper bound on the computed count. */
	static final int MAX = 1024;

	/** Heap budgeted per request at the base world height. */
	static final long HEAP_PER_REQUEST = 24L * 1024 * 1024;

	/** Height in sections of a standard overworld. */
	static final int BASE_SECTIONS = 24;

	private static final Logger LOGGER = Ga2Log.get("Compat");

	private static volatile boolean ours;

	/**
	 * Sets the limit for a world of the standard height, unless it was set in
	 * the JVM arguments.
	 */
	public static void register() {
		// A property already present means the operator chose it; ours stays false so nothing
		// later overrides or throttles.
		String set = System.getProperty(PROPERTY);
		if (set != null) {
			LOGGER.info(
				"Chunky requests in flight: {} from the JVM arguments -> kept", set);
			return;
		}
		// Marks the property as ours, which lets serverStarting recompute it and waitForRoom hold
		// requests back.
		ours = true;
		int count = count(BASE_SECTIONS);
		System.setProperty(PROPERTY, Integer.toString(count));
		LOGGER.info(
			"Chunky requests in flight: {} (Chunky's default {})", count,
			CHUNKY_DEFAULT);
	}

	/**
	 * Recomputes the limit from the overworld's actual height.
	 */
	public static void serverStarting(MinecraftServer server) {
		if (!ours)
			return;
		// Reading the real height needs the registries, which only exist once the server is
		// starting.
		int sections = overworldSections(server);
		int count = count(sections);
		String value = Integer.toString(count);
		// Only touched and logged when the value changes.
		if (value.equals(System.getProperty(PROPERTY)))
			return;
		System.setProperty(PROPERTY, value);
		LOGGER.info(
			"Chunky requests in flight: {} for a world {} blocks high", count,
			sections * 16);
	}

	private static int count(int sections) {
		Runtime rt = Runtime.getRuntime();
		return inFlight(
			SchedulingConfig.chunkyInFlight(), rt.availableProcessors(),
			rt.maxMemory(), sections);
	}

	/** The overworld's height in sections, or the base height when it cannot be read. */
	static int overworldSections(MinecraftServer server) {
		try {
			var stem = server.registryAccess()
				.lookupOrThrow(Registries.LEVEL_STEM)
				.getValue(LevelStem.OVERWORLD);
			// Height is in blocks; shifting by 4 gives sections, e.g. 384 blocks gives 24
			// sections.
			return stem != null
				? stem.type().value().height() >> 4
				: BASE_SECTIONS;
		} catch (RuntimeException e) {
			return BASE_SECTIONS;
		}
	}

	/**
	 * Chunky's own ticket types, read from the static fields of its world
	 * classes.
	 */
	static Set<TicketType> ticketTypes() {
		Set<TicketType> out = new HashSet<>();
		for (String name : WORLD_CLASSES) {
			Class<?> world = Reflect.type(name);
			if (world == null)
				continue;
			for (Field f : world.getDeclaredFields()) {
				// Only static TicketType fields are read; fields that cannot be made accessible
				// are skipped rather than failing the scan.
				if (!Modifier.isStatic(f.getModifiers()) ||
						f.getType() != TicketType.class || !f.trySetAccessible())
					continue;
				try {
					if (f.get(null) instanceof TicketType type)
						out.add(type);
				} catch (ReflectiveOperationException | RuntimeException warning) {
					// Deliberate: a type we cannot read is simply not marked.
				}
			}
		}
		// Returns an unmodifiable set; empty when neither world class is present.
		return Set.copyOf(out);
	}

	/** Longest a single request is held back. */
	static final long MAX_WAIT_NANOS = TimeUnit.SECONDS.toNanos(30);

	/** How many requests were held back. */
	public static final LongAdder HELD_BACK =
		new LongAdder();

	/**
	 * Waits while the heap is under pressure and Chunky has more than its
	 * default number of requests out, before it takes another permit.
	 */
	public static void waitForRoom(Semaphore working) {
		// Only when we set the limit ourselves.
		int max;
		// The limit is read back from the property, so it reflects the last value set, falling
		// back to Chunky's default when missing or unparsable.
		if (!ours || !MemoryPressure
				.high() ||
				!crowded(max = Integer.getInteger(PROPERTY, CHUNKY_DEFAULT),
						working.availablePermits()))
			return;
		// Counted once per held-back request, not once per sleep.
		HELD_BACK.increment();
		long until = System.nanoTime() + MAX_WAIT_NANOS;
		while (MemoryPressure
				.high() && crowded(max, working.availablePermits()) &&
				System.nanoTime() < until) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException interrupted) {
				// Restores the interrupt flag so the acquire that follows sees it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Chunky's default number of requests in flight is never held back. */
	static boolean crowded(int max, int available) {
		// Permits in use are max minus available; e.g. max 200 with 150 free leaves 50 out, which
		// counts as crowded.
		return max > CHUNKY_DEFAULT && max - available >= CHUNKY_DEFAULT;
	}

	/**
	 * How many requests the server can take. A configured value wins;
	 * otherwise the lowest of the processor bound, the heap bound and
	 * {@link #MAX}, but never below Chunky's default.
	 */
	static int inFlight(int configured, int processors, long maxHeap, int sections) {
		// Any positive configured value is used as is, even below Chunky's default or above MAX.
		if (configured > 0)
			return configured;
		// The heap cost of a request grows with the world height.
		long cost = HEAP_PER_REQUEST *
				Math.max(sections, BASE_SECTIONS) / BASE_SECTIONS;
		// E.g. an 8 GiB heap at base height gives 8192 / 24 = 341 requests.
		long byHeap = maxHeap / cost;
		long count =
				Math.min(Math.min(PER_PROCESSOR * (long) processors, byHeap), MAX);
		// The floor of 50 wins even when the heap bound is lower, so a small heap still gets
		// Chunky's default.
		return (int) Math.max(CHUNKY_DEFAULT, count);
	}
}
