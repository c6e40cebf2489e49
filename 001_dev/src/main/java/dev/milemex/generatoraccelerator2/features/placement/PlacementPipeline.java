package dev.milemex.generatoraccelerator2.features.placement;

import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.FeatureCensus;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;
import dev.milemex.generatoraccelerator2.mixin.features.PlacementFilterInvoker;
import dev.milemex.generatoraccelerator2.mixin.features.RepeatingPlacementInvoker;
import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.BlockPredicateFilter;
import net.minecraft.world.level.levelgen.placement.CountOnEveryLayerPlacement;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.EnvironmentScanPlacement;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.NoiseBasedCountPlacement;
import net.minecraft.world.level.levelgen.placement.NoiseThresholdCountPlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.placement.RepeatingPlacement;
import net.minecraft.world.level.levelgen.placement.SurfaceRelativeThresholdFilter;
import net.minecraft.world.level.levelgen.placement.SurfaceWaterDepthFilter;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Replays a {@link PlacedFeature}'s placement chain directly, without intermediate
 * {@link Stream}s, for the modifier types it recognizes. Other modifiers run through
 * their own {@code getPositions}.
 *
 * <p>A modifier is only transcribed if its class name starts with {@code net.minecraft.}
 * and {@link FeatureTargets#allowed} admits it.
 */
public final class PlacementPipeline {
	private PlacementPipeline() {}

	/** Implemented on {@code PlacedFeature} to cache its precomputed {@link KindsOf}. */
	public interface Kinds {
		KindsOf ga2$kinds();
		void ga2$setKinds(KindsOf kinds);
	}

	/**
	 * Precomputed per-modifier dispatch kind plus whether the whole chain only reads.
	 * {@code modifiers} records which list it was built for, so a different list rebuilds it.
	 */
	public record KindsOf(List<PlacementModifier> modifiers, byte[] kinds, boolean readsOnly) {}

	// Per-modifier dispatch kinds, resolved once in kinds(). OTHER delegates to the modifier itself.
	private static final byte OTHER = 0, COUNT = 1, IN_SQUARE = 2, HEIGHTMAP = 3, HEIGHT_RANGE = 4,
			BIOME = 5, RARITY = 6, PREDICATE = 7, WATER_DEPTH = 8, SURFACE_RELATIVE = 9,
			NOISE_THRESHOLD = 10, NOISE_COUNT = 11, RANDOM_OFFSET = 12, SCAN = 13;

	/** One modifier's kind; types not admitted by {@code TRANSCRIBED} are {@code OTHER}. */
	private static byte kind(PlacementModifier m) {
		Class<?> cls = m.getClass();
		// Every type outside net.minecraft or refused by FeatureTargets stays OTHER, so it runs
		// through its own code even when its class is one of those listed below.
		if (!TRANSCRIBED.get(cls)) return OTHER;
		if (cls == CountPlacement.class) return COUNT;
		if (cls == InSquarePlacement.class) return IN_SQUARE;
		if (cls == HeightmapPlacement.class) return HEIGHTMAP;
		if (cls == HeightRangePlacement.class) return HEIGHT_RANGE;
		if (cls == BiomeFilter.class) return BIOME;
		if (cls == RarityFilter.class) return RARITY;
		if (cls == BlockPredicateFilter.class) return PREDICATE;
		if (cls == SurfaceWaterDepthFilter.class) return WATER_DEPTH;
		if (cls == SurfaceRelativeThresholdFilter.class) return SURFACE_RELATIVE;
		if (cls == NoiseThresholdCountPlacement.class) return NOISE_THRESHOLD;
		if (cls == NoiseBasedCountPlacement.class) return NOISE_COUNT;
		if (cls == RandomOffsetPlacement.class) return RANDOM_OFFSET;
		// Exact class checks, so subclasses fall to OTHER; a scan is transcribed only when it also
		// implements ScanPlacement, because its step calls ga2$scan.
		if (cls == EnvironmentScanPlacement.class && m instanceof ScanPlacement) return SCAN;
		return OTHER;
	}

	public static volatile PositionWrap position;

	/** Wraps placing the feature at one position; it receives the placing consumer and the success flag. */
	@FunctionalInterface
	public interface PositionWrap {
		void place(PlacedFeature placed, BlockPos pos, Consumer<BlockPos> place,
				PlacementContext ctx, RandomSource random, MutableBoolean success);
	}

	/** Computes or returns the cached kinds for {@code placed}; rebuilt when its modifier list changed. */
	private static KindsOf kinds(PlacedFeature placed, List<PlacementModifier> modifiers) {
		var holder = (Kinds) (Object) placed;
		KindsOf kept = holder.ga2$kinds();
		// Identity check, not equals: a new list, even with equal contents, rebuilds the kinds, so
		// replacing the placement list is enough to invalidate the cache.
		if (kept != null && kept.modifiers() == modifiers) return kept;
		byte[] kinds = new byte[modifiers.size()];
		boolean readsOnly = true;
		for (int k = 0; k < kinds.length; k++) {
			kinds[k] = kind(modifiers.get(k));
			// One modifier that is not read-only makes the whole chain not read-only; an empty
			// chain counts as read-only.
			readsOnly &= readsOnly(kinds[k], modifiers.get(k));
		}
		kept = new KindsOf(modifiers, kinds, readsOnly);
		holder.ga2$setKinds(kept);
		return kept;
	}

	/** Whether every modifier in the chain only reads (see {@link #readsOnly(byte, PlacementModifier)}). */
	static boolean readsOnly(PlacedFeature placed) {
		return kinds(placed, placed.placement()).readsOnly();
	}

	private static boolean readsOnly(byte kind, PlacementModifier m) {
		// OTHER, COUNT, IN_SQUARE, HEIGHT_RANGE, BIOME, RARITY and RANDOM_OFFSET fall to false
		// here, so a chain containing any of them is never read-only.
		return switch (kind) {
			case HEIGHTMAP, WATER_DEPTH, SURFACE_RELATIVE,
					NOISE_THRESHOLD, NOISE_COUNT -> true;
			case PREDICATE -> ((PredicatePrograms.FilterProgram) m).ga2$readsOnly();
			case SCAN -> ((ScanPlacement) m).ga2$readsOnly();
			default -> false;
		};
	}

	/**
	 * Places {@code placed} through the pipeline; when the census is on, the outermost
	 * placement is recorded in {@link FeatureCensus}.
	 */
	public static boolean place(PlacedFeature placed, PlacementContext ctx,
			RandomSource random, BlockPos origin) {
		// Only the outermost placement on the thread is recorded; a placement nested inside
		// another sees depth above zero and is not counted again.
		if (FeatureCensus.on && RUNS.get().depth == 0) {
			FeatureCensus.featureStart(placed);
			try {
				return pipeline(placed, ctx, random, origin);
			} finally {
				FeatureCensus.featureEnd();
			}
		}
		return pipeline(placed, ctx, random, origin);
	}

	/** Per-thread stack of reusable {@link Run}s; placements may nest. */
	private static final class Runs {
		Run[] runs = new Run[4];
		int depth;
		/** Placement count, flushed to {@link FeatureStats} when the outermost run ends. */
		long placements;
		Run take() {
			// Doubles the stack when full, so nesting depth is unbounded; Runs made earlier are
			// kept for reuse.
			if (depth == runs.length) runs = java.util.Arrays.copyOf(runs, depth * 2);
			Run run = runs[depth];
			if (run == null) run = runs[depth] = new Run();
			depth++;
			return run;
		}
	}

	private static final ThreadLocal<Runs> RUNS = ThreadLocal.withInitial(Runs::new);

	/** Walks the placement chain from {@code origin}; returns whether the feature placed anywhere. */
	public static boolean pipeline(PlacedFeature placed, PlacementContext ctx,
			RandomSource random, BlockPos origin) {
		Runs runs = RUNS.get();
		// take() raises depth before the walk, so a feature placed from inside this walk gets its
		// own Run and does not overwrite this one's fields.
		Run run = runs.take();
		try {
			// The wrap is read once here and kept for the whole walk.
			run.start(placed, placed.placement(),
					(ConfiguredFeature<?, ?>) placed.feature().value(), ctx, random, position);
			run.walk(0, origin);
			runs.placements++;
			// The wrapped path records success in the shared flag and the unwrapped path in
			// placed; either one counts as placed.
			return run.placed || (run.success != null && run.success.isTrue());
		} finally {
			run.end();
			// The placement count is flushed only when the outermost run ends, so nested
			// placements add to one batch.
			if (--runs.depth == 0 && runs.placements > 0) {
				FeatureStats.PLACEMENTS_FAST.add(runs.placements);
				runs.placements = 0;
			}
		}
	}

	/** One in-flight replay; reused across placements and across nested placements on a thread. */
	private static final class Run {
		private PlacedFeature placedFeature;
		private PositionWrap wrap;
		/** Created on the first wrapped placement; set when the feature places. */
		MutableBoolean success;
		private Consumer<BlockPos> consumer;
		private List<PlacementModifier> modifiers;
		private byte[] kinds;
		/** Whether the chain only reads. */
		boolean readsOnly;
		/** Set once a position reaches the end of the chain. */
		boolean fed;
		private int count;
		private ConfiguredFeature<?, ?> feature;
		private PlacementContext ctx;
		private RandomSource random;
		/** Some unwrapped placement in this run succeeded. */
		boolean placed;

		// Two-entry memo of biome -> "carries the feature", cleared per run.
		private net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome0, biome1;
		private boolean bio0, bio1;

		/** Feeds a position into the chain at a fixed index. */
		private final class Next implements Consumer<BlockPos> {
			final int index;
			Next(int index) { this.index = index; }
			@Override
			public void accept(BlockPos pos) {
				Run.this.walk(index, pos);
			}
		}
		/**
		 * One Next per chain index, created lazily and reused, so feeding a stream allocates no
		 * consumer per position.
		 */
		private Next[] nexts = new Next[8];

		private Next next(int i) {
			// Grows to at least i + 1; doubling alone could stay short when i is far past the end.
			if (i >= nexts.length) nexts = java.util.Arrays.copyOf(nexts, Math.max(i + 1, nexts.length * 2));
			Next n = nexts[i];
			if (n == null) n = nexts[i] = new Next(i);
			return n;
		}

		/** Binds the run to a placed feature and resets the per-placement result. */
		void start(PlacedFeature placed, List<PlacementModifier> modifiers,
				ConfiguredFeature<?, ?> feature, PlacementContext ctx, RandomSource random,
				PositionWrap wrap) {
			this.placedFeature = placed;
			this.wrap = wrap;
			this.modifiers = modifiers;
			this.count = modifiers.size();
			KindsOf of = kinds(placed, modifiers);
			this.kinds = of.kinds();
			this.readsOnly = of.readsOnly();
			this.fed = false;
			this.feature = feature;
			this.ctx = ctx;
			this.random = random;
			this.success = null;
			this.consumer = null;
			this.placed = false;
			this.biome0 = null;
			this.biome1 = null;
			this.bio0 = false;
			this.bio1 = false;
			this.allBiomesHave = 0;
			this.zoom = null;
		}

		/** Releases the per-run references. */
		void end() {
			placedFeature = null;
			wrap = null;
			success = null;
			consumer = null;
			modifiers = null;
			feature = null;
			ctx = null;
			random = null;
			biome0 = null;
			biome1 = null;
			zoom = null;
		}

		/** Places at {@code pos} through the position wrap. */
		private void placeWrapped(BlockPos pos) {
			// The success flag and placing consumer are made only once per run, on the first
			// wrapped placement, and are shared by every later position in the same run.
			if (consumer == null) {
				success = new MutableBoolean();
				consumer = p -> {
					if (feature.place(ctx.getLevel(), ctx.generator(), random, p)) success.setTrue();
				};
			}
			wrap.place(placedFeature, pos, consumer, ctx, random, success);
		}

		/** Feeds {@code pos} at chain index {@code i}. */
		void walk(int i, BlockPos pos) {
			walk(i, pos.getX(), pos.getY(), pos.getZ(), pos);
		}

		/**
		 * Feeds {@code (x,y,z)} at chain index {@code i}. {@code at} is the same position as an
		 * object, or {@code null} when none exists yet; it is allocated only when needed.
		 */
		void walk(int i, int x, int y, int z, BlockPos at) {
			// The index equal to the chain length means every modifier has passed, so the feature
			// is placed at this position.
			if (i == count) {
				fed = true;
				if (at == null) at = new BlockPos(x, y, z);
				if (wrap != null) placeWrapped(at);
				else if (feature.place(ctx.getLevel(), ctx.generator(), random, at)) placed = true;
				return;
			}
			var m = modifiers.get(i);
			byte kind = kinds[i];
			if (kind == COUNT) {
				int n = ((CountPlacement) m).count.sample(random);
				// Each copy gets the same position; making the object once here keeps each branch
				// from allocating its own.
				if (n > 1 && at == null) at = new BlockPos(x, y, z); // shared object only when fanning out
				for (int k = 0; k < n; k++) {
					walk(i + 1, x, y, z, at);
				}
			} else if (kind == IN_SQUARE) {
				// Offsets are in 0..15 added to the incoming x and z; the new position has no
				// object yet, so null is passed on.
				x = random.nextInt(16) + x;
				z = random.nextInt(16) + z;
				walk(i + 1, x, y, z, null);
			} else if (kind == HEIGHTMAP) {
				y = ctx.getHeight(((HeightmapPlacement) m).heightmap, x, z);
				// A height at or below the level's minimum y drops the position, so nothing is
				// placed there.
				if (y > ctx.getMinY()) walk(i + 1, x, y, z, null);
			} else if (kind == HEIGHT_RANGE) {
				int ny = ((HeightRangePlacement) m).height.sample(random, ctx);
				// The position object is kept only when y did not change.
				walk(i + 1, x, ny, z, ny == y ? at : null);
			} else if (kind == BIOME) {
				if (biomeHasFeature(x, y, z)) walk(i + 1, x, y, z, at);
			} else if (kind == RARITY) {
				// Passes with probability 1/chance; with chance 4, a float below 0.25 goes on.
				if (random.nextFloat() < 1.0F / ((RarityFilter) m).chance) walk(i + 1, x, y, z, at);
			} else if (kind == PREDICATE) {
				if (at == null) at = new BlockPos(x, y, z);
				if (((PredicatePrograms.FilterProgram) m).ga2$test(ctx.getLevel(), at)) walk(i + 1, x, y, z, at);
			} else if (kind == WATER_DEPTH) {
				int floor = ctx.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
				int surface = ctx.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
				// The water column is the world surface height minus the ocean floor height;
				// surface 64 and floor 60 give depth 4, which passes a limit of 4.
				if (surface - floor <= ((SurfaceWaterDepthFilter) m).maxWaterDepth) {
					walk(i + 1, x, y, z, at);
				}
			} else if (kind == SURFACE_RELATIVE) {
				var f = (SurfaceRelativeThresholdFilter) m;
				long h = ctx.getHeight(f.heightmap, x, z);
				// The height plus an int bound may not fit in an int, so the sum is done in long.
				long lo = h + f.minInclusive; // long, so the sum cannot overflow
				long hi = h + f.maxInclusive;
				if (lo <= y && y <= hi) {
					walk(i + 1, x, y, z, at);
				}
			} else if (kind == NOISE_THRESHOLD) {
				var p = (NoiseThresholdCountPlacement) m;
				double d = Biome.BIOME_INFO_NOISE.getValue(x / 200.0, z / 200.0, false);
				// Strictly below noiseLevel takes belowNoise; equal to it takes aboveNoise. A
				// count of zero or less feeds nothing on.
				int n = d < p.noiseLevel ? p.belowNoise : p.aboveNoise;
				if (n > 1 && at == null) at = new BlockPos(x, y, z); // shared object only when fanning out
				for (int k = 0; k < n; k++) {
					walk(i + 1, x, y, z, at);
				}
			} else if (kind == NOISE_COUNT) {
				var p = (NoiseBasedCountPlacement) m;
				double d = Biome.BIOME_INFO_NOISE.getValue(x / p.noiseFactor, z / p.noiseFactor, false);
				// Rounded up, so d 0.1 with offset 0 and ratio 5 gives ceil(0.5) = 1; a negative
				// result feeds nothing on.
				int n = (int) Math.ceil((d + p.noiseOffset) * p.noiseToCountRatio);
				if (n > 1 && at == null) at = new BlockPos(x, y, z); // shared object only when fanning out
				for (int k = 0; k < n; k++) {
					walk(i + 1, x, y, z, at);
				}
			} else if (kind == RANDOM_OFFSET) {
				var p = (RandomOffsetPlacement) m;
				int nx = x + p.xzSpread.sample(random);
				int ny = y + p.ySpread.sample(random);
				int nz = z + p.xzSpread.sample(random);
				walk(i + 1, nx, ny, nz, null);
			} else if (kind == SCAN) {
				// The scan moves the mutable position in place; it is passed on as the position object.
				var pos = new BlockPos.MutableBlockPos(x, y, z);
				if (((ScanPlacement) m).ga2$scan(ctx.getLevel(), pos)) {
					walk(i + 1, pos.getX(), pos.getY(), pos.getZ(), pos);
				}
			} else {
				if (at == null) at = new BlockPos(x, y, z);
				walkOther(i, m, m.getClass(), at);
			}
		}

		/** Modifiers without a transcribed kind: every-layer counts, generic filters and repeats, else {@code getPositions}. */
		private void walkOther(int i, PlacementModifier m, Class<?> cls, BlockPos at) {
			RegionReads reads;
			// Every-layer counts are transcribed only when layers are allowed and the level is a
			// Ga2Region with reads; otherwise they go through getPositions below.
			if (cls == CountOnEveryLayerPlacement.class && (reads = layerReads()) != null) {
				var found = EveryLayer.positions(((CountOnEveryLayerPlacement) m).count, ctx, random, at, reads);
				int n = found.size();
				for (int k = 0; k < n; k++) {
					walk(i + 1, found.get(k));
				}
			} else if (m instanceof PlacementFilter f && GenericModifiers.filters()) {
				FeatureStats.PLACEMENTS_GENERIC_FILTERS.increment();
				if (((PlacementFilterInvoker) f).ga2$shouldPlace(ctx, random, at)) {
					walk(i + 1, at);
				}
			} else if (m instanceof RepeatingPlacement r && GenericModifiers.repeats(cls)) {
				FeatureStats.PLACEMENTS_GENERIC_REPEATS.increment();
				int n = ((RepeatingPlacementInvoker) r).ga2$count(random, at);
				for (int k = 0; k < n; k++) {
					walk(i + 1, at);
				}
			} else {
				FeatureStats.PLACEMENTS_GENERIC_MODIFIERS.increment();
				FeatureStats.genericModifier(cls);
				// The stream is closed after use; a null stream feeds nothing on. Positions are
				// fed in order through the cached Next for the following index.
				try (var positions = m.getPositions(ctx, random, at)) {
					if (positions != null) positions.sequential().forEach(next(i + 1));
				}
			}
		}

		/** The region reads for the every-layer transcription, or null when it does not apply. */
		private RegionReads layerReads() {
			if (!FeaturesCompat.placementLayersAllowed()) return null;
			// Outside a Ga2Region there are no region reads, so the caller falls back to the
			// generic paths.
			if (!(ctx.getLevel() instanceof Ga2Region active)) return null;
			return active.ga2$reads();
		}

		// 0 = not yet computed, 1 = every zoomed biome of the region carries the feature, 2 = not.
		private int allBiomesHave;
		private BiomeZoom zoom;

		/** True iff every biome listed by the region's zoom carries {@code top}. */
		private boolean allRegionBiomesHave(PlacedFeature top) {
			// Any failing condition makes this false, and the caller then checks the biome of each
			// position.
			if (!PlacementPipeline.BIOME_SET || !(ctx.getLevel() instanceof Ga2Region active)) return false;
			this.zoom = active.ga2$zoom();
			Holder<Biome>[] biomes = this.zoom == null ? null : active.ga2$zoomBiomes();
			// A missing or empty biome list does not count as every biome carrying the feature.
			if (biomes == null || biomes.length == 0) return false;
			for (var h : biomes) {
				if (!ctx.generator().getBiomeGenerationSettings(h).hasFeature(top)) return false;
			}
			return true;
		}

		private final BlockPos.MutableBlockPos biomePos = new BlockPos.MutableBlockPos();

		private boolean biomeHasFeature(int x, int y, int z) {
			// The biome filter needs the top feature; a placement without one fails here rather
			// than being passed by default.
			var top = ctx.topFeature()
					.orElseThrow(() -> new IllegalStateException("Tried to biome check an unregistered feature, or a feature that should not restrict the biome"));
			// Worked out once per run on the first biome check and then kept until start resets
			// it.
			if (allBiomesHave == 0) allBiomesHave = allRegionBiomesHave(top) ? 1 : 2;
			var pos = biomePos.set(x, y, z);
			// The region-wide answer applies only while the zoom belongs to this same level and
			// covers the position; elsewhere the real biome is looked up.
			if (allBiomesHave == 1 && zoom.owner() == ctx.getLevel() && zoom.covers(x, y, z)) {
				if (FeatureStats.DETAILED) {
					FeatureStats.BIOME_SET_HITS.increment();
				}
				// A sampled check against the real biome, recorded under biomeSet and given the
				// position and biome name.
				if (VERIFY_BIOME_SET.sample()) {
					var real = ctx.getLevel().getBiome(pos);
					VERIFY_BIOME_SET.result(ctx.generator().getBiomeGenerationSettings(real).hasFeature(top),
						pos.immutable(), "true for " + real.getRegisteredName(), false);
				}
				return true;
			}
			var biome = ctx.getLevel().getBiome(pos);
			// Holders are compared by identity; a hit returns the stored answer without asking the
			// generation settings.
			if (biome == biome0) {
				if (FeatureStats.DETAILED) FeatureStats.BIOME_MEMO_HITS.increment();
				return bio0;
			}
			if (biome == biome1) {
				if (FeatureStats.DETAILED) FeatureStats.BIOME_MEMO_HITS.increment();
				return bio1;
			}
			var res = ctx.generator().getBiomeGenerationSettings(biome).hasFeature(top);
			// The older entry is dropped and the new biome becomes entry 0, so the last two biomes
			// seen are kept.
			biome1 = biome0;
			bio1 = bio0;
			biome0 = biome;
			bio0 = res;
			return res;
		}
	}

	// Turned off with -Dgeneratoraccelerator2.biomeSet=false.
	private static final boolean BIOME_SET =
		!"false".equals(System.getProperty("generatoraccelerator2.biomeSet"));
	private static final VerifyCounter VERIFY_BIOME_SET = new VerifyCounter("biomeSet");

	/** Only {@code net.minecraft.} types that {@link FeatureTargets#allowed} admits are transcribed. */
	private static final ClassValue<Boolean> TRANSCRIBED = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			// Class names are turned into slash form for the FeatureTargets key; the answer is
			// cached per class by the ClassValue.
			return type.getName().startsWith("net.minecraft.")
				&& FeatureTargets.allowed(FeatureTargets.modifierKey(type.getName().replace('.', '/')));
		}
	};
}
