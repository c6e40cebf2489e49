package dev.milemex.generatoraccelerator2.surface;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.ChunkBlocks;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.mixin.surface.SurfaceSystemAccessor;
import dev.milemex.generatoraccelerator2.surface.compile.DeepPlan;
import dev.milemex.generatoraccelerator2.surface.compile.Ir;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceEval;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceProgram;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.slf4j.Logger;

/**
 * GA2's {@link SurfaceSystem#buildSurface} replacement: walks each column the way vanilla does
 * and evaluates the surface rules through a {@linkplain SurfaceProgram compiled program},
 * reading and writing blocks through {@link ChunkBlocks}. Rules the compiler cannot lower are
 * instantiated against a vanilla {@code Context} once per chunk and run as objects; chunks the
 * fast path does not handle are left to vanilla.
 */
public final class SurfaceBuilder {
	private SurfaceBuilder() {
	}

	/**
	 * Compiled programs by rule-source instance. Weak keys, so a program goes away with its
	 * rule source.
	 */
	private static final ConcurrentMap<SurfaceRules.RuleSource, SurfaceProgram> PROGRAMS = new MapMaker().weakKeys().makeMap();

	private static final Logger LOGGER = Ga2Log.get("Surface");

	/** Rule classes and opaque type sets already logged, so each is logged once. */
	private static final Set<String> LOGGED_OPAQUE = ConcurrentHashMap.newKeySet();

	/**
	 * Programs by <em>shape</em> for top-level {@code sequence} rules, so rule instances with
	 * the same children share one lowering.
	 */
	private static final ConcurrentMap<Shape, SurfaceProgram> BY_SHAPE = new ConcurrentHashMap<>();

	/** {@linkplain #program Programs} answered without lowering, by shape. */
	public static final LongAdder SHAPE_HITS = new LongAdder();

	/**
	 * Identity of a top-level {@code sequence} rule: its children by identity, with nested
	 * {@code sequence} rules folded in recursively.
	 */
	static final class Shape {
		private final Object[] parts;
		private final int hash;

		private Shape(Object[] parts) {
			this.parts = parts;
			int h = 1;
			for (Object p : parts) {
				// A nested shape contributes its structural hash and other parts their identity
				// hash, so equal shapes hash alike across distinct sequence instances.
				h = 31 * h + (p instanceof Shape s ? s.hash : System.identityHashCode(p));
			}
			this.hash = h;
		}

		/**
		 * @return the shape of {@code source}, or {@code null} when it is not a
		 *         {@code sequence} rule.
		 */
		static Shape of(SurfaceRules.RuleSource source) {
			if (!(source instanceof SurfaceRules.SequenceRuleSource seq)) {
				return null;
			}
			List<SurfaceRules.RuleSource> rules = seq.sequence();
			Object[] parts = new Object[rules.size()];
			for (int i = 0; i < parts.length; i++) {
				SurfaceRules.RuleSource r = rules.get(i);
				Shape inner = of(r);
				parts[i] = inner != null ? inner : r;
			}
			return new Shape(parts);
		}

		@Override
		public boolean equals(Object o) {
			// The cached hash and length are compared first as a cheap reject before the element
			// walk.
			if (!(o instanceof Shape other) || other.hash != hash || other.parts.length != parts.length) {
				return false;
			}
			for (int i = 0; i < parts.length; i++) {
				Object a = parts[i];
				Object b = other.parts[i];
				// Nested shapes compare structurally, while every other part must be the very same
				// rule instance.
				if (a instanceof Shape s ? !s.equals(b) : a != b) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}

	/** Drops every shape-cached program. */
	public static void forgetShapes() {
		BY_SHAPE.clear();
	}

	/** The compiled program for a rule source, compiled on first sight, from the per-instance
	 * cache while the instance lives and from the per-shape one beyond it. */
	public static SurfaceProgram program(SurfaceRules.RuleSource source) {
		SurfaceProgram program = PROGRAMS.get(source);
		if (program == null) {
			Shape shape = Shape.of(source);
			if (shape != null) {
				// A hit here returns without storing into PROGRAMS, so a new instance with a known
				// shape is answered by shape on every call.
				program = BY_SHAPE.get(shape);
				if (program != null) {
					SHAPE_HITS.increment();
					return program;
				}
			}
			program = SurfaceProgram.lower(source);
			if (program.hasOpaque) {
				Set<String> kinds = new TreeSet<>();
				for (Object o : program.opaques) {
					kinds.add(o.getClass().getName());
				}
				// Which rule types run as objects.
				if (LOGGED_OPAQUE.add(source.getClass().getName() + kinds)) {
					LOGGER.info("rules {}: uncompiled rule types run as objects: {}",
							source.getClass().getSimpleName(), kinds);
				}
			}
			// A program whose root is opaque is not cached.
			if (program.root instanceof Ir.OpaqueRule) {
				return program;
			}
			// putIfAbsent lets concurrent compilers of one source agree on a single program; the
			// loser's lowering is dropped.
			SurfaceProgram raced = PROGRAMS.putIfAbsent(source, program);
			if (raced != null) {
				program = raced;
			}
			if (shape != null) {
				// The program stored by shape may differ from the one stored by instance if
				// another thread won here; the caller gets the shape's.
				raced = BY_SHAPE.putIfAbsent(shape, program);
				if (raced != null) {
					program = raced;
				}
			}
		}
		return program;
	}

	/**
	 * Builds the ProtoChunk's surface, or declines: {@code false} means "vanilla does this".
	 */
	public static boolean build(SurfaceSystem system, RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomeRegistry, boolean legacy, WorldGenerationContext genContext, ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource) {
		// Subclasses of SurfaceSystem or of ProtoChunk, upgrading chunks and unprimed heightmaps
		// are left to vanilla.
		if (!SurfaceHooks.enabled() || system.getClass() != SurfaceSystem.class || chunk.getClass() != ProtoChunk.class || chunk.isUpgrading() || !chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE_WG)) {
			SurfaceHooks.CHUNKS_VANILLA.increment();
			return false;
		}

		ChunkBlocks blocks = ChunkBlocks.of(chunk);
		if (!blocks.fast()) {
			SurfaceHooks.CHUNKS_VANILLA.increment();
			return false;
		}

		SurfaceProgram program = program(ruleSource);
		// guardsHold failing also declines, before any lock is taken or zoom acquired.
		if (program.root instanceof Ir.OpaqueRule || !program.guardsHold()) {
			SurfaceHooks.CHUNKS_VANILLA.increment();
			return false;
		}
		ColumnHooks.Resolved hooks = ColumnHooks.resolved();
		// Hooks that are not valid leave the chunk to vanilla.
		if (hooks != null && !hooks.valid()) {
			SurfaceHooks.CHUNKS_VANILLA.increment();
			return false;
		}

		ChunkPos cp = chunk.getPos();
		int minX = cp.getMinBlockX();
		int minZ = cp.getMinBlockZ();
		// The heightmap and zoom are taken only after every decline check, so the finally block
		// below always has both to release.
		Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		BiomeZoom zoom = BiomeZoom.forChunk(biomeManager, minX, minZ, chunk.getMinY(), chunk.getMaxY() + 1);
		try {
			SurfaceEval eval = new SurfaceEval(program, system, randomState, genContext, worldSurface, zoom);
			SurfaceRules.Context shadow = null;
			if (program.hasOpaque) {
				// Re-instantiate the vanilla objects the program punted (kept leaves and opaque
				// conditions) against a vanilla Context.
				shadow = new SurfaceRules.Context(system, randomState, chunk, noiseChunk, biomeManager::getBiome, biomeRegistry, genContext);
				instantiateOpaques(program, eval, shadow);
				SurfaceHooks.CHUNKS_OPAQUE.increment();
			} else if (hooks == null || hooks.columnLocal()) {
				// The chunk is locked only when no opaque rule runs vanilla objects against it and
				// hooks, if any, stay within their column.
				blocks.lock();
			}

			// One frame for the pass, handed to every hook call.
			ColumnHooks.Frame frame = null;
			if (hooks != null) {
				frame = new ColumnHooks.Frame();
				frame.system = system;
				frame.randomState = randomState;
				frame.biomeManager = biomeManager;
				frame.biomes = biomeRegistry;
				frame.legacy = legacy;
				frame.context = genContext;
				frame.chunk = chunk;
				frame.noiseChunk = noiseChunk;
				frame.rule = ruleSource;
				if (hooks.needsRuleContext()) {
					// A Context built for the hooks alone is distinct from shadow, which run
					// detects to update it separately per column.
					frame.ruleContext = shadow != null
							? shadow
							: new SurfaceRules.Context(system, randomState, chunk, noiseChunk,
							biomeManager::getBiome, biomeRegistry, genContext);
				}
				SurfaceHooks.CHUNKS_HOOKED.increment();
			}

			DeepPlan deep = SurfaceConfig.deepBands()
					? program.deepPlan(chunk.getMinY(), chunk.getMaxY() + 1, eval.gradLo, eval.gradHi, eval.anchorY)
					: null;
			run((SurfaceSystemAccessor) system, program, eval, shadow, hooks, frame, deep, blocks, chunk, noiseChunk, worldSurface, zoom, legacy, minX, minZ);
		} finally {
			blocks.unlock();
			zoom.release();
		}
		SurfaceHooks.CHUNKS_FAST.increment();
		return true;
	}

	/** Re-instantiates each punted leaf and condition once, against the pass's shadow Context. */
	private static void instantiateOpaques(SurfaceProgram program, SurfaceEval eval, SurfaceRules.Context shadow) {
		int n = program.opaques.size();
		eval.opaqueRules = new SurfaceRules.SurfaceRule[n];
		eval.opaqueConds = new SurfaceRules.Condition[n];
		for (int i = 0; i < n; i++) {
			// A leaf is a RuleSource, everything else an opaque condition's source.
			Object source = program.opaques.get(i);
			if (source instanceof SurfaceRules.RuleSource rule) {
				eval.opaqueRules[i] = rule.apply(shadow);
			} else {
				eval.opaqueConds[i] = ((SurfaceRules.ConditionSource) source).apply(shadow);
			}
		}
	}

	private static void run(SurfaceSystemAccessor system, SurfaceProgram program, SurfaceEval eval, SurfaceRules.Context shadow, ColumnHooks.Resolved hooks, ColumnHooks.Frame frame, DeepPlan deep, ChunkBlocks blocks, ChunkAccess chunk, NoiseChunk noiseChunk, Heightmap worldSurface, BiomeZoom zoom, boolean legacy, int minX, int minZ) {
		SurfaceRules.Context hookContext = frame != null && frame.ruleContext != shadow ? frame.ruleContext : null;
		BlockState defaultBlock = system.ga2$defaultBlock();
		// The deep path is skipped when the default block is air or holds a fluid, since the air
		// and fluid kinds would then not be solid.
		boolean deepOk = deep != null && !defaultBlock.isAir() && defaultBlock.getFluidState().isEmpty();
		Column column = new Column(blocks, chunk.getHeightAccessorForGeneration().getMinY(), chunk.getHeightAccessorForGeneration().getMaxY() + 1);
		BlockPos.MutableBlockPos biomePos = new BlockPos.MutableBlockPos();
		Holder<Biome> biome;

		int minBuild = chunk.getMinY();
		int cellX = minX >> 4;
		int cellZ = minZ >> 4;
		// Without a noise chunk the preliminary surface level comes from the GPU terrain.
		GpuTerrain terrain = noiseChunk == null ? GpuTerrain.of(chunk) : null;
		// The four corners are the preliminary surface at this chunk's corner and its +16
		// neighbours in x and z, bilinearly mixed per column below.
		int p00 = terrain != null ? terrain.preliminarySurfaceLevel(cellX << 4, cellZ << 4) : noiseChunk.preliminarySurfaceLevel(cellX << 4, cellZ << 4);
		int p10 = terrain != null ? terrain.preliminarySurfaceLevel(cellX + 1 << 4, cellZ << 4) : noiseChunk.preliminarySurfaceLevel(cellX + 1 << 4, cellZ << 4);
		int p01 = terrain != null ? terrain.preliminarySurfaceLevel(cellX << 4, cellZ + 1 << 4) : noiseChunk.preliminarySurfaceLevel(cellX << 4, cellZ + 1 << 4);
		int p11 = terrain != null ? terrain.preliminarySurfaceLevel(cellX + 1 << 4, cellZ + 1 << 4) : noiseChunk.preliminarySurfaceLevel(cellX + 1 << 4, cellZ + 1 << 4);

		// Compiled bytecode, or the IR interpreter when compiling is off.
		SurfaceProgram.Evaluator evaluator = SurfaceConfig.compile() ? program.compiled() : program.interpreter;
		// The block evaluator per biome met, looked up again only when the biome changes.
		ProgramPick pick = SurfaceConfig.compile() && SurfaceConfig.biomePrograms() && SurfaceHooks.zoomAllowed()
				? new ProgramPick(program)
				: null;
		// Bulk section writes demand a deep plan and a locked chunk.
		Deferred deferred = deepOk && blocks.locked() && SurfaceConfig.sectionBulk() ? new Deferred(deep, blocks, defaultBlock) : null;
		int deepColumns = 0;
		if (hooks != null) {
			frame.biomePos = biomePos;
			hooks.start(frame);
		}
		for (int localX = 0; localX < 16; localX++) {
			for (int localZ = 0; localZ < 16; localZ++) {
				int x = minX + localX;
				int z = minZ + localZ;
				int topY = worldSurface.getFirstAvailable(localX, localZ);
				column.at(localX, localZ, x, z);
				// Legacy mode samples the biome at y 0 instead of the column top.
				biome = zoom.biome(x, legacy ? 0 : topY, z);
				biomePos.set(x, legacy ? 0 : topY, z);
				boolean erodedBadlands;
				if (hooks != null) {
					frame.column = column;
					frame.biome = biome;
					frame.localX = localX;
					frame.localZ = localZ;
					frame.x = x;
					frame.z = z;
					frame.top = topY;
					erodedBadlands = hooks.top(frame, Biomes.ERODED_BADLANDS);
				} else {
					erodedBadlands = biome.is(Biomes.ERODED_BADLANDS);
				}
				if (erodedBadlands) {
					system.ga2$erodedBadlandsExtension(column, x, z, topY, chunk);
				}
				if (hooks != null) {
					hooks.beforeRules(frame);
				}

				// The eroded-badlands extension or a hook may raise the column, so the heightmap
				// is read again before scanning.
				int startY = !erodedBadlands && hooks == null ? topY : worldSurface.getFirstAvailable(localX, localZ);
				eval.updateXZ(x, z);
				if (shadow != null) {
					shadow.updateXZ(x, z);
				}
				if (hookContext != null) {
					hookContext.updateXZ(x, z);
				}
				// With x & 15 = 8 and z & 15 = 0 the level is halfway between p00 and p10, then
				// floored.
				int surfaceLevel = Mth.floor(Mth.lerp2((float)(x & 15) / 16.0F, (float)(z & 15) / 16.0F, p00, p10, p01, p11));
				// Below minSurface the deep plan may take over the rest of the column.
				eval.minSurface = surfaceLevel + eval.surfaceDepth - 8;
				int solidCount = 0;
				int fluidTop = Integer.MIN_VALUE;
				int solidBottom = Integer.MAX_VALUE;
				BlockState lastState = null;
				int lastKind = 0; // 0 air, 1 fluid, 2 solid

				eval.column(blocks, localX, localZ, minBuild);
				for (int y = startY; y >= minBuild; y--) {
					// Once the deep plan covers this y, the rest of the column down to minBuild is
					// handled there and the scan ends.
					if (deepOk && y < eval.minSurface && deep.okAtOrBelow(y)) {
						deepColumn(deep, eval, evaluator, pick, blocks, column, defaultBlock, deferred, localX, localZ, y, minBuild);
						deepColumns++;
						break;
					}
					BlockState state = blocks.get(localX, y, localZ);
					// Classify by state identity: the kind is recomputed only when the state
					// changes.
					if (state != lastState) {
						lastState = state;
						lastKind = state.isAir() ? 0 : !state.getFluidState().isEmpty() ? 1 : 2;
					}
					if (lastKind == 0) {
						// Air resets the solid run and forgets the fluid above, matching vanilla's
						// per-column depth counting.
						solidCount = 0;
						fluidTop = Integer.MIN_VALUE;
						continue;
					}
					if (lastKind == 1) {
						if (fluidTop == Integer.MIN_VALUE) {
							// fluidTop is the y just above the highest fluid block of the current
							// run, kept until air resets it.
							fluidTop = y + 1;
						}
						continue;
					}

					solidCount++;
					if (shadow == null) {
						// With no opaque rules the downward scan for the stone depth below is
						// skipped.
						eval.updateY(solidCount, fluidTop, y);
					} else {
						// The stone depth below is rescanned only after passing the bottom of the
						// previous solid run; WAY_BELOW_MIN_Y stands when solid reaches past the
						// build bottom.
						if (solidBottom >= y) {
							solidBottom = DimensionType.WAY_BELOW_MIN_Y;
							for (int belowY = y - 1; belowY >= minBuild - 1; belowY--) {
								BlockState below = blocks.get(localX, belowY, localZ);
								if (below.isAir() || !below.getFluidState().isEmpty()) {
									solidBottom = belowY + 1;
									break;
								}
							}
						}

						int depth = y - solidBottom + 1;
						eval.updateY(solidCount, depth, fluidTop, y);
						shadow.updateY(solidCount, depth, fluidTop, x, y, z);
					}

					// Only blocks still equal to the default block are rewritten by the rules.
					if (state == defaultBlock) {
						BlockState result = pick != null ? pick.forBlock(eval).apply(eval) : evaluator.apply(eval);
						if (result != null) {
							// setSame is used when the rule returns the state already present.
							column.set(y, result, result == state);
						}
					}
				}

				boolean frozenOcean = hooks != null ? hooks.frozen(frame, Biomes.FROZEN_OCEAN) : biome.is(Biomes.FROZEN_OCEAN);
				if (frozenOcean || biome.is(Biomes.DEEP_FROZEN_OCEAN)) {
					system.ga2$frozenOceanExtension(eval.minSurface, biome.value(), column, biomePos, x, z, topY);
				}
			}
		}
		if (deferred != null) {
			// Deferred sections are written after every column has been scanned, since a full mask
			// is known only then.
			deferred.finish(column, minX, minZ);
		}
		if (hooks != null) {
			hooks.end(frame);
		}
		SurfaceHooks.COLUMNS_DEEP.add(deepColumns);
	}

	/**
	 * A pass's block evaluator per biome met, asked from the program whenever the biome
	 * changes.
	 */
	static final class ProgramPick {
		private final SurfaceProgram program;
		private Holder<Biome> biome;
		private SurfaceProgram.Evaluator evaluator;

		ProgramPick(SurfaceProgram program) {
			this.program = program;
		}

		SurfaceProgram.Evaluator forBlock(SurfaceEval eval) {
			Holder<Biome> b = eval.biome();
			// Holders are compared by identity; a change of biome asks the program again.
			if (b != biome) {
				evaluator = program.forBiome(b);
				biome = b;
			}
			return evaluator;
		}
	}

	/**
	 * Defers the interior of eligible sections: per 16-block section, a 256-bit mask of the
	 * columns whose interior is written later, in bulk ({@link ChunkBlocks#rewriteSection}) when
	 * every column of the section is deferred.
	 */
	static final class Deferred {
		private final DeepPlan deep;
		private final ChunkBlocks blocks;
		private final BlockState defaultBlock;
		private final boolean[] eligible;
		private final int[] count;
		private final long[][] columns;

		Deferred(DeepPlan deep, ChunkBlocks blocks, BlockState defaultBlock) {
			this.deep = deep;
			this.blocks = blocks;
			this.defaultBlock = defaultBlock;
			int n = blocks.sectionCount();
			eligible = new boolean[n];
			count = new int[n];
			columns = new long[n][4];
			for (int s = 0; s < n; s++) {
				// Operator precedence makes this (minSection + s) << 4, the section's lowest y.
				eligible[s] = deep.bulkSection(blocks.minSection() + s << 4, defaultBlock);
			}
		}

		/** @return true when the column takes its [sectionMinY..sectionMinY+15] interior in bulk. */
		boolean defer(int localX, int localZ, int sectionMinY) {
			int s = (sectionMinY >> 4) - blocks.minSection();
			// A column is deferred only when its whole section is bulk-eligible and its heightmaps
			// are unaffected up to the section top.
			if (s < 0 || !eligible[s] || !blocks.heightmapsIgnore(localX, localZ, sectionMinY + 15)) {
				return false;
			}
			// Bit index is localX * 16 + localZ, 0..255, spread over four longs.
			int bit = localX * 16 + localZ;
			columns[s][bit >> 6] |= 1L << (bit & 63);
			count[s]++;
			return true;
		}

		/** Writes every deferred column — the whole section at once when the mask is full,
		 * column by column otherwise. */
		void finish(Column column, int minX, int minZ) {
			for (int s = 0; s < count.length; s++) {
				if (count[s] == 0) {
					continue;
				}
				int sectionMinY = blocks.minSection() + s << 4;
				// Only a fully deferred section, all 256 columns, is rewritten in one call;
				// otherwise columns are written singly.
				if (count[s] == 256) {
					BlockState[] targets = new BlockState[16];
					for (int ly = 0; ly < 16; ly++) {
						targets[ly] = deep.state(sectionMinY + ly);
					}
					blocks.rewriteSection(sectionMinY, defaultBlock, targets);
					SurfaceHooks.SECTIONS_BULK.increment();
					continue;
				}
				for (int bit = 0; bit < 256; bit++) {
					if ((columns[s][bit >> 6] & 1L << (bit & 63)) == 0) {
						continue;
					}
					int localX = bit >> 4;
					int localZ = bit & 15;
					column.at(localX, localZ, minX + localX, minZ + localZ);
					for (int y = sectionMinY + 15; y >= sectionMinY; y--) {
						BlockState result = deep.state(y);
						// The per-column fallback still rewrites only default blocks, as the bulk
						// rewrite does by its defaultBlock argument.
						if (result != null && blocks.get(localX, y, localZ) == defaultBlock) {
							column.set(y, result, result == defaultBlock);
						}
					}
				}
			}
		}
	}

	/** Evaluates the part of one column below the preliminary surface, following the deep plan. */
	private static void deepColumn(DeepPlan deep, SurfaceEval eval, SurfaceProgram.Evaluator evaluator, ProgramPick pick, ChunkBlocks blocks, Column column, BlockState defaultBlock, Deferred deferred, int localX, int localZ, int from, int minBuild) {
		int y = from;
		while (y >= minBuild) {
			// Skip down to the next y the plan has work for; deferred interiors skip whole
			// sections.
			int next = deep.activeAtOrBelow(y);
			// activeAtOrBelow may jump past y values the plan has no work for.
			if (next != y) {
				y = next;
				continue;
			}
			// Deferral is tried only at a section's top y, so a deferred column skips exactly that
			// 16-block section.
			if (deferred != null && (y & 15) == 15 && deferred.defer(localX, localZ, y - 15)) {
				y -= 16;
				continue;
			}
			if (blocks.get(localX, y, localZ) == defaultBlock) {
				BlockState result;
				// Kind 0: the plan gives the state for this y directly.
				if (deep.kind(y) == 0) {
					result = deep.state(y);
				} else {
					eval.moveY(y);
					result = pick != null ? pick.forBlock(eval).apply(eval) : evaluator.apply(eval);
				}
				if (result != null) {
					column.set(y, result, result == defaultBlock);
				}
			}
			y--;
		}
	}

	/**
	 * A {@link BlockColumn} view of one column over {@link ChunkBlocks}.
	 */
	static final class Column implements BlockColumn {
		private final ChunkBlocks blocks;
		private final int minHeight;
		private final int maxHeight;
		private int lx;
		private int lz;
		private int x;
		private int z;

		Column(ChunkBlocks blocks, int minHeight, int maxHeight) {
			this.blocks = blocks;
			this.minHeight = minHeight;
			this.maxHeight = maxHeight;
		}

		void at(int lx, int lz, int x, int z) {
			this.lx = lx;
			this.lz = lz;
			this.x = x;
			this.z = z;
		}

		@Override
		public BlockState getBlock(int y) {
			return blocks.get(lx, y, lz);
		}

		@Override
		public void setBlock(int y, BlockState state) {
			set(y, state, false);
		}

		/**
		 * Guards the build limits, writes — through {@code setSame} when the state is the one
		 * already there — and marks fluids for postprocessing.
		 */
		void set(int y, BlockState state, boolean same) {
			// Writes outside [minHeight, maxHeight) are dropped silently.
			if (y >= minHeight && y < maxHeight) {
				if (same) {
					blocks.setSame(lx, y, lz, state);
				} else {
					blocks.set(lx, y, lz, state);
				}
				// Any state carrying a fluid is marked for postprocessing, as vanilla does for
				// surface fluids.
				if (!state.getFluidState().isEmpty()) {
					blocks.markForPostprocessing(x, y, z);
				}
			}
		}

		@Override
		public String toString() {
			return "Ga2ChunkBlockColumn " + x + "," + z;
		}
	}
}
