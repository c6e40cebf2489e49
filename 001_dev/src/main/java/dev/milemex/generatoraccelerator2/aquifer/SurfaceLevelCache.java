package dev.milemex.generatoraccelerator2.aquifer;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Shared per-column surface level memo, one per (RandomState, NoiseSettings layout). The payload is
 * bounded to 16 bits, so each entry is a {@link VarHandle} opaque (relaxed-atomic) long slot in which
 * the column key (2 x 24 bits) and the payload pack together: lock-free, lost writes merely mean a
 * recompute. Fixed footprint per cache, gated by {@link DfcConfig#sharedSurfaceCache()}.
 */
public final class SurfaceLevelCache {
	/** Returned by {@link #get} on a miss. Unreachable as a payload (see the 16-bit encoding below). */
	public static final int MISS = Integer.MIN_VALUE;

	/** 2^BITS slots; only columns at multiples of 4 are cached, so the key's shift-by-2 loses nothing. */
	private static final int BITS = 17;
	/**
	 * Coordinates are stored as x/4 and z/4 in 24 bits each, so the quartered value must stay
	 * inside +-2^23; inRange multiplies back by 4.
	 */
	private static final int COORD_LIMIT = 1 << 23;
	/**
	 * Payload reserved for "no surface" (Integer.MAX_VALUE); put only encodes values below 32767,
	 * so value + 32768 never reaches 0xFFFF.
	 */
	private static final int NO_SURFACE = 0xFFFF;
	private static final VarHandle SLOTS = MethodHandles.arrayElementVarHandle(long[].class);

	public static final LongAdder HITS = new LongAdder();
	public static final LongAdder MISSES = new LongAdder();

	/** Diagnostic override; null = honor {@link DfcConfig#sharedSurfaceCache()}. */
	public static volatile Boolean override;

	/**
	 * Per-state entry: whether its caches may be shared at all, plus one shared cache per
	 * (minY, height, cellHeight) layout, since the layout changes the probed range.
	 */
	private static final class PerState {
		final boolean shareable;
		final ConcurrentHashMap<Long, SurfaceLevelCache> byLayout = new ConcurrentHashMap<>();

		PerState(boolean shareable) { this.shareable = shareable; }
	}

	/**
	 * Weak keys let a RandomState and all its layout caches be collected once the world drops it.
	 */
	private static final ConcurrentMap<RandomState, PerState> STATES =
			new MapMaker().weakKeys().concurrencyLevel(4).makeMap();

	private final long[] slots = new long[1 << BITS];

	private SurfaceLevelCache() {
	}

	/** Declare one RandomState: whether its caches may be shared at all. */
	public static void register(RandomState state, boolean shareable) {
		// Re-registering replaces the entry and discards the layout caches built so far.
		STATES.put(state, new PerState(shareable));
	}

	/** The shared cache owned by {@code state} for this layout, or null (gate/state/layout off). */
	public static @Nullable SurfaceLevelCache forChunk(RandomState state, NoiseSettings settings,
			Blender blender) {
		// Blended chunks and a disabled runtime never share a cache.
		if (blender != Blender.empty() || !DfcHooks.enabled()) {
			return null;
		}
		Boolean forced = override;
		if (!(forced != null ? forced : DfcConfig.sharedSurfaceCache())) {
			return null;
		}
		if (!MixinTargets.surfaceLevelAllowed()) {
			return null;
		}
		PerState per = STATES.get(state);
		if (per == null || !per.shareable) {
			return null;
		}
		// minY, height and cellHeight are XORed into separate bit ranges; a negative minY
		// sign-extends into the high bits, which this key tolerates.
		long layout = ((long) settings.minY() << 40)
				^ ((long) settings.height() << 16)
				^ settings.getCellHeight();
		return per.byLayout.computeIfAbsent(layout, k -> new SurfaceLevelCache());
	}

	public int get(long column) {
		int x = ColumnPos.getX(column);
		int z = ColumnPos.getZ(column);
		if (!inRange(x, z)) {
			return MISS;
		}
		long key = key(x, z);
		// Opaque read of a single long: key and payload always arrive together, never torn across
		// two writes.
		long slot = (long) SLOTS.getOpaque(slots, slot(key));
		// A zero slot is empty; the low 48 bits must equal the full key because different columns
		// share a slot index.
		if (slot != 0 && (slot & 0xFFFF_FFFF_FFFFL) == key) {
			HITS.increment();
			// Example: stored payload 32832 decodes to 32832 - 32768 = 64.
			int payload = (int) (slot >>> 48);
			return payload == NO_SURFACE ? Integer.MAX_VALUE : payload - 32768;
		}
		MISSES.increment();
		return MISS;
	}

	public void put(long column, int value) {
		int x = ColumnPos.getX(column);
		int z = ColumnPos.getZ(column);
		int payload;
		if (value == Integer.MAX_VALUE) {
			payload = NO_SURFACE;
		} else if (value >= -32768 && value < 32767) {
			payload = value + 32768;
		} else {
			return; // outside the encodable band: not cached
		}
		if (!inRange(x, z)) {
			return;
		}
		long key = key(x, z);
		// Last writer wins; a racing overwrite only costs a later recompute.
		SLOTS.setOpaque(slots, slot(key), key | ((long) payload << 48));
	}

	/** Keys pack 24 bits per coordinate (x/4, z/4): columns beyond +-32M blocks bypass the memo. */
	private static boolean inRange(int x, int z) {
		return (x & 3) == 0 && (z & 3) == 0
				&& x > -COORD_LIMIT * 4 && x < COORD_LIMIT * 4
				&& z > -COORD_LIMIT * 4 && z < COORD_LIMIT * 4;
	}

	private static long key(int x, int z) {
		return ((x >> 2) & 0xFF_FFFFL) | (((z >> 2) & 0xFF_FFFFL) << 24);
	}

	private static int slot(long key) {
		// Fibonacci hashing: multiply by the 64-bit golden-ratio constant and keep the top BITS
		// bits as the index, 0..2^17-1.
		long h = key * 0x9E3779B97F4A7C15L;
		return (int) (h >>> (64 - BITS));
	}
}
