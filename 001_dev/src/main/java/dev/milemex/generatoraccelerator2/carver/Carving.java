/*
 * Writes replayed carver paths into one center chunk through its palette-backed block access.
 * carver() must bind a configuration before replay, because the replaceable check and the lava
 * level both come from it. replay filters ops by the chunk midpoint, and each tunnel is carved
 * step by step until a step can no longer reach the chunk, after which its branches are carved.
 * ellipsoid clamps each shape to the chunk, walks columns from the top down, and claims cells
 * through the shared CarvingMask. carveBlock chooses lava, an aquifer substance or nothing for
 * each cell, and re-tops dirt that becomes exposed under surface blocks. A small per-configuration
 * identity cache speeds up the replaceable-tag test.
 */
package dev.milemex.generatoraccelerator2.carver;

import dev.milemex.generatoraccelerator2.aquifer.Ga2Aquifer;
import dev.milemex.generatoraccelerator2.chunkio.ChunkBlocks;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.gpu.GpuAquifer;
import dev.milemex.generatoraccelerator2.state.StateIndex;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.material.Fluids;

/** Replays carver paths into the center chunk's palettes. */
final class Carving {
    private static final BlockState LAVA =
            Fluids.LAVA.defaultFluidState().createLegacyBlock();
    private static final BlockState CAVE_AIR = Blocks.CAVE_AIR.defaultBlockState();

    private final CarvingContext context;
    private final ChunkAccess chunk;
    private final ChunkBlocks blocks;
    private final java.util.function.Function<BlockPos, net.minecraft.core.Holder<Biome>> biomes;
    private final Aquifer aquifer;
    private final Ga2Aquifer coordAquifer; // null unless the aquifer is a Ga2Aquifer
    private final CarvingMask mask;
    private final net.minecraft.world.level.ChunkPos pos;
    private final int minX, minZ;
    private final double midX, midZ;
    private final int minGenY;
    /**
     * This is the highest carvable y. For example, with minGenY -64 and depth 384 on a chunk that
     * is not upgrading, it is -64+384-1-7 = 312.
     */
    private final int topClamp;
    /**
     * A reused mutable position, so the vanilla top-material lookup does not allocate a new
     * BlockPos for each call.
     */
    private final BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
    // lazily built surface-rule context and rule, reused for every top-material lookup
    private net.minecraft.world.level.levelgen.SurfaceRules.Context topContext;
    /**
     * Built on the first reused top-material lookup, then kept for the lifetime of this Carving.
     */
    private net.minecraft.world.level.levelgen.SurfaceRules.SurfaceRule topRule;
    private static final HookTargets.Hook TOP_MATERIAL =
            HookTargets.hook("carvers.topMaterial");
    static final LongAdder TOP_REUSED = new LongAdder();
    static final LongAdder TOP_VANILLA = new LongAdder();

    /**
     * Null until carver() is first called, so replay must not run before that.
     */
    private CarverConfiguration config;
    private boolean nether;
    private int lavaLevel;
    /**
     * A one-entry cache that sits in front of the 64-slot table; reset whenever the configuration
     * changes.
     */
    private BlockState lastState;
    private boolean lastReplaceable;
    // direct-mapped identity cache for replaceable(), cleared when the config changes
    private final BlockState[] knownStates = new BlockState[64];
    private final boolean[] knownReplaceable = new boolean[64];

    Carving(
            CarvingContext context,
            ChunkAccess chunk,
            ChunkBlocks blocks,
            java.util.function.Function<BlockPos, net.minecraft.core.Holder<Biome>> biomes,
            Aquifer aquifer,
            CarvingMask mask) {
        this.context = context;
        this.chunk = chunk;
        this.blocks = blocks;
        this.biomes = biomes;
        this.aquifer = aquifer;
        // Pattern-matched once here, so carveState can use the coordinate query without an
        // instanceof check for every block.
        this.coordAquifer = aquifer instanceof Ga2Aquifer ga2 ? ga2 : null;
        this.mask = mask;
        this.pos = chunk.getPos();
        this.minX = pos.getMinBlockX();
        this.minZ = pos.getMinBlockZ();
        this.midX = pos.getMiddleBlockX();
        this.midZ = pos.getMiddleBlockZ();
        this.minGenY = context.getMinGenY();
        this.topClamp = context.getMinGenY()
                + context.getGenDepth()
                - 1
                - (chunk.isUpgrading() ? 0 : 7);
    }

    double midX() {
        return midX;
    }

    double midZ() {
        return midZ;
    }

    /** Binds the carver config; the replaceable cache is reset only when the config
     *  changes. */
    void carver(CarverConfiguration config, boolean nether) {
        // Configurations are compared by identity. Consecutive paths from the same configured
        // carver keep their cached replaceable answers, because those answers depend on
        // config.replaceable.
        boolean refresh = this.config != config;
        this.config = config;
        if (refresh) {
            lastState = null;
            Arrays.fill(knownStates, null);
        }
        this.nether = nether;
        // Resolved on every call, even when the configuration is unchanged.
        this.lavaLevel = config.lavaLevel.resolveY(context);
    }

    private boolean replaceable(BlockState state) {
        if (state == lastState) {
            return lastReplaceable;
        }
        // The low six bits of the state id choose the slot, so ids 2 and 130 share slot 2. A
        // collision just overwrites the slot, and the full tag test runs again the next time the
        // evicted state is seen.
        int slot = StateIndex.id(state) & 63;
        boolean result;
        if (knownStates[slot] == state) {
            result = knownReplaceable[slot];
        } else {
            result = state.is(config.replaceable);
            knownStates[slot] = state;
            knownReplaceable[slot] = result;
        }
        lastState = state;
        lastReplaceable = result;
        return result;
    }

    /** Replays a path's rooms and tunnels, skipping ops that miss this chunk. */
    void replay(CarverPath path) {
        for (CarverPath.Op op : path.ops) {
            // A cheap whole-op midpoint test, done before any per-step or per-block work.
            if (op.misses(midX, midZ)) {
                continue;
            }
            if (op instanceof CarverPath.Room room) {
                ellipsoid(room.x, room.y, room.z, room.hr, room.vr, room.skip);
            } else {
                tunnel((CarverPath.Tunnel) op);
            }
        }
    }

    /** Carves the tunnel's steps until one is out of reach, then its branches. */
    private void tunnel(CarverPath.Tunnel t) {
        // The return leaves the method at the first step that is out of reach, so branches are
        // visited only when all n steps stayed within reach.
        for (int i = 0; i < t.n; i++) {
            if (!canReach(t.x[i], t.z[i], t.j[i], t.end, t.thickness)) {
                return;
            }
            ellipsoid(t.x[i], t.y[i], t.z[i], t.hr[i], t.vr[i], t.skip);
        }
        // branchB is dereferenced whenever branchA is set.
        if (t.branchA != null) {
            if (!t.branchA.misses(midX, midZ)) {
                tunnel(t.branchA);
            }
            if (!t.branchB.misses(midX, midZ)) {
                tunnel(t.branchB);
            }
        }
    }

    /**
     * Remaining steps are subtracted from the horizontal distance, because a tunnel can still
     * advance that far toward the chunk. For example, thickness 2 gives a reach of 20. A step 50
     * blocks away with 40 steps left gives 2500-1600=900, which is more than 400, so it is
     * unreachable.
     */
    private boolean canReach(double x, double z, int j, int end, float thickness) {
        double ddx = x - midX;
        double ddz = z - midZ;
        double rem = end - j;
        double reach = thickness + 2.0F + 16.0F;
        return ddx * ddx + ddz * ddz - rem * rem <= reach * reach;
    }

    private void ellipsoid(
            double x, double y, double z, double hr, double vr, CarverPath.Skip skip) {
        // skip spheres too far from the chunk center
        if (Math.abs(x - midX) > 16.0 + hr * 2.0 || Math.abs(z - midZ) > 16.0 + hr * 2.0) {
            return;
        }
        // The bounds are chunk-local and clamped to 0..15. The low x and z ends extend one block
        // further. For example, x=5.3, hr=3 and minX=0 give x0 = max(2-0-1,0) = 1 and x1 =
        // min(8,15) = 8. Y stays between minGenY+1 and topClamp.
        int x0 = Math.max(Mth.floor(x - hr) - minX - 1, 0);
        int x1 = Math.min(Mth.floor(x + hr) - minX, 15);
        int y0 = Math.max(Mth.floor(y - vr) - 1, minGenY + 1);
        int y1 = Math.min(Mth.floor(y + vr) + 1, topClamp);
        int z0 = Math.max(Mth.floor(z - hr) - minZ - 1, 0);
        int z1 = Math.min(Mth.floor(z + hr) - minZ, 15);
        for (int lx = x0; lx <= x1; ++lx) {
            int wx = minX + lx;
            // Normalized offset of the block center from the shape center in units of the
            // horizontal radius; the column is inside the shape's footprint when nx²+nz² < 1.
            double nx = (wx + 0.5 - x) / hr;
            for (int lz = z0; lz <= z1; ++lz) {
                int wz = minZ + lz;
                double nz = (wz + 0.5 - z) / hr;
                if (nx * nx + nz * nz >= 1.0) {
                    continue;
                }
                // Reset for each column, then carried downward, so a surface block seen higher up
                // lets dirt exposed lower in the same column be re-topped.
                boolean grass = false;
                // Runs from y1 down to y0+1; y0 itself is never visited.
                for (int ly = y1; ly > y0; --ly) {
                    // The block is sampled at ly-0.5, half a block below the integer row.
                    double ny = (ly - 0.5 - y) / vr;
                    // Skipping cells already set in the mask means each cell is carved at most
                    // once across all carvers in this run.
                    if (skip(skip, nx, ny, nz, ly) || mask.get(lx, ly, lz)) {
                        continue;
                    }
                    // The cell is claimed before the block check, so a cell that is not
                    // replaceable is still marked and never tested again.
                    mask.set(lx, ly, lz);
                    if (nether) {
                        // nether carving: no aquifer, grass or fluid updates
                        netherBlock(lx, ly, lz);
                    } else {
                        grass = carveBlock(lx, wx, ly, lz, wz, grass);
                    }
                }
            }
        }
    }

    private boolean skip(CarverPath.Skip skip, double nx, double ny, double nz, int ly) {
        // Canyon widths are indexed by height above minGenY, offset by one, and the vertical term
        // is damped by a factor of 6.
        if (skip.canyon) {
            int index = ly - minGenY;
            return (nx * nx + nz * nz) * skip.widths[index - 1] + ny * ny / 6.0 >= 1.0;
        }
        // A non-canyon cell is skipped when it lies at or below the floor ratio or outside the
        // unit ellipsoid.
        return ny <= skip.floor || nx * nx + ny * ny + nz * nz >= 1.0;
    }

    private boolean carveBlock(
            int lx, int wx, int ly, int lz, int wz, boolean grass) {
        BlockState state = blocks.get(lx, ly, lz);
        // A surface block sets the grass flag even when it is not replaceable itself, and the
        // updated flag is returned for the next cell down the column.
        if (CarveBlocks.surface(state)) {
            grass = true;
        }
        if (!replaceable(state)) {
            return grass;
        }
        BlockState air = carveState(wx, ly, wz);
        // A null substance from the aquifer leaves the block unchanged.
        if (air == null) {
            return grass;
        }
        blocks.set(lx, ly, lz, air);
        // Fluid ticks are scheduled only when the aquifer asks for them and the new block actually
        // holds a fluid.
        if (aquifer.shouldScheduleFluidUpdate() && !air.getFluidState().isEmpty()) {
            blocks.markForPostprocessing(wx, ly, wz);
        }
        // Dirt directly below a newly opened cell is replaced by the surface rule's top material
        // when a surface block was seen above it in this column.
        if (grass && CarveBlocks.dirt(blocks.get(lx, ly - 1, lz))) {
            below.set(wx, ly - 1, wz);
            Optional<BlockState> top = topMaterial(wx, ly - 1, wz, !air.getFluidState().isEmpty());
            if (top.isPresent()) {
                BlockState replace = top.get();
                blocks.set(lx, ly - 1, lz, replace);
                if (!replace.getFluidState().isEmpty()) {
                    blocks.markForPostprocessing(wx, ly - 1, wz);
                }
            }
        }
        return grass;
    }

    private Optional<BlockState> topMaterial(int x, int y, int z, boolean foundFluid) {
        // the reused context is only used for a plain CarvingContext and while the hook allows it
        if (TOP_MATERIAL.allowed()
                && context instanceof dev.milemex.generatoraccelerator2.mixin
                        .carver.CarvingContextAccessor wrap
                && context.getClass()
                        == net.minecraft.world.level.levelgen.carver.CarvingContext.class) {
            // The reused context is built only for an exact CarvingContext that exposes the noise
            // chunk and surface rule through the accessor; subclasses take the vanilla lookup.
            if (topRule == null) {
                net.minecraft.world.level.levelgen.RandomState random = context.randomState();
                topContext = new net.minecraft.world.level.levelgen.SurfaceRules.Context(
                        random.surfaceSystem(),
                        random,
                        chunk,
                        wrap.ga2$noiseChunk(),
                        biomes,
                        context.registryAccess().lookupOrThrow(Registries.BIOME),
                        context);
                topRule = wrap.ga2$surfaceRule().apply(topContext);
            }
            TOP_REUSED.increment();
            topContext.updateXZ(x, z);
            // The stone depths above and below are both 1. The water height is one above y when
            // the carved cell held fluid, otherwise Integer.MIN_VALUE.
            topContext.updateY(
                    1, 1, foundFluid ? y + 1 : Integer.MIN_VALUE, x, y, z);
            return Optional.ofNullable(topRule.tryApply(x, y, z));
        }
        TOP_VANILLA.increment();
        // The vanilla lookup receives the shared mutable position.
        return context.topMaterial(biomes, chunk, below.set(x, y, z), foundFluid);
    }

    private BlockState carveState(int wx, int y, int wz) {
        // Anything at or below the configured lava level becomes lava without consulting the
        // aquifer.
        if (y <= lavaLevel) {
            return LAVA;
        }
        Ga2Aquifer ga2 = coordAquifer;
        if (ga2 != null) {
            // Dispatch order is the Ga2Aquifer coordinate query, then the GPU aquifer, then
            // vanilla computeSubstance at a single point. Each is called with density 0.0.
            return ga2.ga2$substanceAt(wx, y, wz, 0.0);
        }
        return aquifer instanceof GpuAquifer gpu
                ? gpu.substanceAt(wx, y, wz, null, 0.0)
                : aquifer.computeSubstance(
                        new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(
                                wx, y, wz), 0.0);
    }

    /**
     * Returns whether the block was replaced. Only the replaceable check applies here; no aquifer
     * is consulted and nothing below is re-topped.
     */
    private boolean netherBlock(int lx, int y, int lz) {
        if (replaceable(blocks.get(lx, y, lz))) {
            // lava up to 31 blocks above the generation floor, cave air above
            blocks.set(lx, y, lz, y <= minGenY + 31 ? LAVA : CAVE_AIR);
            return true;
        }
        return false;
    }
}
