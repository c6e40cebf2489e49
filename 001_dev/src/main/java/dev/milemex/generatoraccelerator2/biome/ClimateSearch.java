package dev.milemex.generatoraccelerator2.biome;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeHand;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.Climate;

/**
 * The flat climate-tree search hooked calls delegate to, with a per-thread
 * override that forces the vanilla walk instead.
 *
 * <p>Overrides nest: each scope restores exactly the state it found, so an
 * inner scope closing doesn't re-enable the flat path under an outer one.
 */
public final class ClimateSearch {
	private ClimateSearch() {}

	/**
	 * A one-element array so the flag can be flipped in place without a ThreadLocal set per scope.
	 */
	private static final ThreadLocal<boolean[]> DISABLED = ThreadLocal.withInitial(() -> new boolean[1]);
	/**
	 * Count of open vanilla() scopes on any thread; while it is zero, enabled() skips the
	 * thread-local read.
	 */
	private static final AtomicInteger OVERRIDES = new AtomicInteger();

	private static final HookTargets.Hook HOOK = HookTargets.hook("biomes.climateSearch");

	/** Recheck one in N flat searches against the walk form. 0 (default) is off. */
	private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.biomes", 0);
	private static final AtomicLong SEEN = new AtomicLong();
	public static final AtomicLong VERIFIED = new AtomicLong();
	public static final AtomicLong DIFFERING = new AtomicLong();

	public static boolean enabled() {
		// The flat path is taken only if this thread isn't inside vanilla(), the config allows it
		// and the hook is allowed.
		return (OVERRIDES.get() == 0 || !DISABLED.get()[0])
				&& BiomeConfig.flatClimateSearch()
				&& HOOK.allowed();
	}

	/** Run {@code body} with this thread forced off the flat path. */
	public static <T> T vanilla(Supplier<T> body) {
		OVERRIDES.incrementAndGet();
		boolean[] off = DISABLED.get();
		boolean was = off[0];
		off[0] = true;
		try {
			return body.get();
		} finally {
			// Restores the prior value, not false, so nested scopes keep an outer override in
			// force.
			off[0] = was;
			OVERRIDES.decrementAndGet();
		}
	}

	/**
	 * The value of the leaf answering a target point. Like vanilla's search, it
	 * also writes the leaf back to the tree's thread-local last result.
	 */
	public static <T> T search(Climate.RTree<T> tree, Climate.TargetPoint target) {
		return search(tree,
				target.temperature(), target.humidity(), target.continentalness(),
				target.erosion(), target.depth(), target.weirdness());
	}

	/**
	 * The value of the leaf answering a climate point, for callers that already
	 * hold the six quantized coordinates.
	 */
	public static <T> T search(Climate.RTree<T> tree, long t, long h,
			long c, long e, long d, long w) {
		// The previous leaf serves as a starting hint for the flat search, and as the value
		// compared before writing back.
		Climate.RTree.Leaf<T> cached = tree.lastResult.get();
		// The GPU hand is tried first; a null falls through to the flat search.
		Climate.RTree.Leaf<T> handed = BiomeHand.nearest(tree, t, h, c, e, d, w);
		if (handed != null) {
			// Skips the thread-local write when the leaf is unchanged or a quietly() scope is
			// active.
			if (handed != cached && !quiet()) tree.lastResult.set(handed);
			return handed.value;
		}
		FlatClimateTree flat = ((Ga2ClimateTree)(Object)tree).ga2$flat();
		// -1 tells the flat search there is no hint.
		int hint = cached == null ? -1 : ((Ga2ClimateLeaf)(Object)cached).ga2$index();
		int index = FlatClimateTree.COLUMNS
				? flat.searchColumns(t, h, c, e, d, w, hint)
				: flat.search(t, h, c, e, d, w, hint);

		if (VERIFY_EVERY > 0 && SEEN.incrementAndGet() % VERIFY_EVERY == 0) {
			// Recheck against the walk form of the flat search.
			int expected = flat.search(t, h, c, e, d, w, hint);
			VERIFIED.incrementAndGet();
			// Every mismatch is counted, but only the first ten are logged.
			if (expected != index && DIFFERING.incrementAndGet() <= 10L) {
				Ga2Log.get("Verify").warn(
						"climate search mismatch at [{}, {}, {}, {}, {}, {}] (leaf {}): column {}, walk {}",
						t, h, c, e, d, w, hint, index, expected);
			}
		}

		// While a watch is open, flag the answer unsure when another leaf is
		// close enough to tie with it.
		if (SearchTies.watching() && !flat.alone(t, h, c, e, d, w, index, true)) {
			SearchTies.unsure(SearchTies.TIE);
		}

		Climate.RTree.Leaf<T> result = (Climate.RTree.Leaf<T>)flat.leaf(index);
		if (result != cached && !quiet()) {
			tree.lastResult.set(result);
		}
		return result.value;
	}

	/**
	 * Same scheme as OVERRIDES and DISABLED: a global count short-circuits the per-thread read.
	 */
	private static final AtomicInteger QUIETING = new AtomicInteger();
	private static final ThreadLocal<boolean[]> QUIET = ThreadLocal.withInitial(() -> new boolean[1]);

	/** Run {@code body} without writing its leaves to the tree's thread-local last result. */
	public static <T> T quietly(Supplier<T> body) {
		QUIETING.incrementAndGet();
		boolean[] off = QUIET.get();
		boolean was = off[0];
		off[0] = true;
		try {
			return body.get();
		} finally {
			off[0] = was;
			QUIETING.decrementAndGet();
		}
	}

	public static boolean quiet() {
		return QUIETING.get() != 0 && QUIET.get()[0];
	}
}
