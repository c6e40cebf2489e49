/*
 * Grows a sculk patch by reading and writing a region's chunk sections directly. place first
 * checks the origin, then runs rounds that seed charge cursors at the origin, update them a fixed
 * number of times, and clear them. Each cursor update spreads veins, turns blocks into sculk, may
 * spawn sensors or shriekers, and may move the cursor to a neighbouring sculk or vein. After the
 * rounds it may put a catalyst at the origin and shriekers around it. All reads go through one
 * SectionCursor and all writes through RegionWriter, and every random draw comes from the
 * context's RandomSource in a fixed order, so the order of calls decides the result.
 * othersOutOfReach relies on the registry scan done in applies(), and the per-cursor state lives
 * in parallel arrays on an instance built fresh for each placement.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionWriter;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;
import dev.milemex.generatoraccelerator2.state.StateIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.SculkBehaviour;
import net.minecraft.world.level.block.SculkBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.SculkVeinBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SculkPatchFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SculkPatchConfiguration;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Direct-to-section port of {@code SculkPatchFeature.place}. The charge-cursor growth algorithm
 * and the three sculk behaviours (default/sculk/vein) are replicated on top of a section cursor.
 */
public final class SculkFast {

    /**
     * Holds the directions in ordinal order (DOWN, UP, NORTH, SOUTH, WEST, EAST); bit i of every
     * face mask in this class refers to DIRS[i].
     */
    private static final Direction[] DIRS = Direction.values();
    private static final BooleanProperty[] FACE = new BooleanProperty[6];

    static {
        // FACE[i] is the multiface boolean property for DIRS[i].
        for (Direction d : DIRS) FACE[d.ordinal()] = MultifaceBlock.getFaceProperty(d);
    }

    /** Cached result of {@code applies()}: 0 = unchecked, 1 = applies, 2 = does not apply. */
    private static volatile int applies;
    /**
     * A stored 0 means not yet computed; for example, a vein on its DOWN and NORTH faces has mask
     * 0b101 = 5 and is stored as 6.
     */
    private static final StateIndex.Table FACES = new StateIndex.Table(0); // face mask + 1 (0 = unknown)
    /**
     * Spread kinds for spreadAll: SAME_SPACE only adds faces inside the same block, while VEINS
     * also tries the neighbour and the wrap-around position.
     */
    private static final int VEINS = 0, SAME_SPACE = 1;
    /**
     * Only the two sculk blocks get their own code; every other block is DEFAULT.
     */
    private static final int DEFAULT = 0, SCULK = 1, VEIN = 2;

    /** Sculk behaviour constants. */
    private static final int GROWTH_SPAWN_COST = 50;
    private static final int NO_GROWTH_RADIUS = 1;
    private static final int CHARGE_DECAY_RATE = 5;
    private static final int ADDITIONAL_DECAY_RATE = 10;

    /**
     * True if the sculk and vein blocks are the vanilla classes and the default spread order is unchanged.
     * Also caches whether any other block with a sculk behaviour is registered.
     */
    public static boolean applies() {
        // Reads the volatile once; 0 means neither the check nor the registry scan has run yet.
        int a = applies;
        if (a == 0) {
            boolean ok = Blocks.SCULK.getClass() == SculkBlock.class
                    && Blocks.SCULK_VEIN.getClass() == SculkVeinBlock.class
                    && Arrays.equals(MultifaceSpreader.DEFAULT_SPREAD_ORDER,
                    new MultifaceSpreader.SpreadType[]{MultifaceSpreader.SpreadType.SAME_POSITION,
                            MultifaceSpreader.SpreadType.SAME_PLANE, MultifaceSpreader.SpreadType.WRAP_AROUND});
            boolean any = false;
            // The whole block registry is scanned once, and the result goes to othersRegistered.
            // othersOutOfReach reads that field, so it gives a meaningful answer only after
            // applies() has run.
            for (Block b : BuiltInRegistries.BLOCK)
                if (isOther(b)) { any = true; break; }
            othersRegistered = any;
            // Stored as 1 or 2 and never reset to 0, so later calls return from the cache.
            applies = a = ok ? 1 : 2;
        }
        return a == 1;
    }

    private static boolean isOther(Block b) {
        // Counts any SculkBehaviour block except sculk and vein, the only two whose behaviour is
        // reproduced here.
        return b instanceof SculkBehaviour && b != Blocks.SCULK && b != Blocks.SCULK_VEIN;
    }

    /** Cached registry scan: true if any block other than sculk and sculk vein has a sculk behaviour. */
    private static volatile boolean othersRegistered;

    /** True if no other sculk-behaviour block is present in the sections this feature can reach. */
    public static boolean othersOutOfReach(FeaturePlaceContext<?> ctx, Ga2Region region) {
        // With no other sculk-behaviour block registered there is nothing to find. Until applies()
        // has run this flag reads false and the method returns true.
        if (!othersRegistered) return true;
        SculkPatchConfiguration config = (SculkPatchConfiguration) ctx.config();
        BlockPos origin = ctx.origin();
        WorldGenLevel level = region.ga2$level();
        // A cursor moves at most one block vertically per update, and a round has spreadAttempts
        // updates; the extra 2 is a margin.
        int reachY = config.spreadAttempts() + 2;
        // Clamped to the region's height so section lookups stay inside the chunk.
        int minSy = SectionPos.blockToSectionCoord(Math.max(origin.getY() - reachY, region.ga2$minY()));
        int maxSy = SectionPos.blockToSectionCoord(Math.min(origin.getY() + reachY, region.ga2$maxY() - 1));
        // The range x−16 to x+16 always spans exactly three chunk columns; for example, x = 5
        // gives cx from −1 to 1.
        for (int cx = (origin.getX() - 16) >> 4; cx <= (origin.getX() + 16) >> 4; cx++) {
            for (int cz = (origin.getZ() - 16) >> 4; cz <= (origin.getZ() + 16) >> 4; cz++) {
                // Chunks the level does not have are skipped rather than fetched.
                if (!level.hasChunk(cx, cz)) continue;
                ChunkAccess chunk = region.ga2$chunk(cx, cz);
                for (int sy = minSy; sy <= maxSy; sy++) {
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sy));
                    // maybeHas can report true without such a block actually being placed; a true
                    // only makes this method return false.
                    if (section.getStates().maybeHas(s -> isOther(s.getBlock()))) {
                        FeatureStats.SCULK_OTHERS_NEAR.increment();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** 18 neighbour offsets where at least one coordinate component is 0 (origin excluded). */
    private static final int[] NX, NY, NZ;
    private static final int NEIGHBOURS;

    static {
        // Keeps the 6 face and 12 edge neighbours of the 3×3×3 cube, dropping the 8 corners and
        // the centre. The stream's order fixes each offset's index, and shuffles draw over these
        // indices.
        List<BlockPos> l = new ArrayList<>(18);
        BlockPos.betweenClosedStream(new BlockPos(-1, -1, -1), new BlockPos(1, 1, 1))
                .filter(p -> (p.getX() == 0 || p.getY() == 0 || p.getZ() == 0) && !p.equals(BlockPos.ZERO))
                .map(BlockPos::immutable).forEach(l::add);
        NEIGHBOURS = l.size();
        NX = new int[NEIGHBOURS]; NY = new int[NEIGHBOURS]; NZ = new int[NEIGHBOURS];
        for (int i = 0; i < NEIGHBOURS; i++) {
            NX[i] = l.get(i).getX(); NY[i] = l.get(i).getY(); NZ[i] = l.get(i).getZ();
        }
    }

    private final Ga2Region region;
    private final WorldGenLevel level;
    private final SectionCursor cursor;
    private final RandomSource random;
    /**
     * scratch is the reusable position passed to state queries; scratch2 is used only for the
     * attach check in canSpreadInto.
     */
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos scratch2 = new BlockPos.MutableBlockPos();
    private final int originX, originY, originZ;

    /** Shuffle scratch: 18 neighbour slots / 6 spread directions. */
    private final int[] order = new int[18];

    /** Parallel growth-cursor state, at most 32 cursors. */
    private int cursors;
    /**
     * Cursor i occupies index i of each array. updateCursors compacts survivors to the front, so
     * entries at or beyond cursors are stale.
     */
    private final int[] cx = new int[32], cy = new int[32], cz = new int[32];
    /**
     * charge is the remaining budget. updateDelay makes a cursor skip the call after each update
     * it performs. decayDelay lets a cursor on a non-sculk block keep its charge for one update.
     */
    private final int[] charge = new int[32], updateDelay = new int[32], decayDelay = new int[32];
    /**
     * Holds −1 for a fresh cursor, 0 after standing on sculk, and otherwise the face mask of the
     * vein it last stood on.
     */
    private final int[] facings = new int[32];
    /**
     * Samples behaviour lookups to record whether any other sculk-behaviour block reaches this
     * code.
     */
    private static final VerifyCounter VERIFY = new VerifyCounter("sculk");

    private SculkFast(Ga2Region region, RandomSource random, BlockPos origin) {
        this.region = region;
        this.level = region.ga2$level();
        // One SectionCursor per placement serves every read.
        this.cursor = new SectionCursor(region);
        this.random = random;
        this.originX = origin.getX();
        this.originY = origin.getY();
        this.originZ = origin.getZ();
    }

    /**
     * Returns false without writing when the origin cannot host sculk; otherwise returns true.
     */
    public static boolean place(FeaturePlaceContext<?> ctx, Ga2Region region) {
        FeatureStats.fast(SculkPatchFeature.class);
        BlockPos origin = ctx.origin();
        SculkFast s = new SculkFast(region, ctx.random(), origin);
        // Checked before any random draw, so a refusal leaves the random sequence untouched.
        if (!s.canSpreadFrom(origin.getX(), origin.getY(), origin.getZ())) return false;
        SculkPatchConfiguration config = (SculkPatchConfiguration) ctx.config();
        RandomSource random = ctx.random();
        // For example, 1 spread round and 2 growth rounds give 3 rounds, with spread true only in
        // round 0.
        int rounds = config.spreadRounds() + config.growthRounds();
        for (int j = 0; j < rounds; ++j) {
            // Each charge seeds cursors at the origin, and amounts above 1000 are split over
            // several cursors.
            for (int k = 0; k < config.chargeCount(); ++k) s.addCursors(config.amountPerCharge());
            boolean spread = j < config.spreadRounds();
            // Because of updateDelay, a cursor acts only on calls 0, 2, 4 and so on of these
            // attempts.
            for (int l = 0; l < config.spreadAttempts(); ++l) s.updateCursors(spread);
            s.cursors = 0; // ChargeCursors.clear()
        }
        BlockPos below = origin.below();
        // The float is drawn before the block test, so it is consumed even when the block below is
        // not a full cube. The catalyst overwrites whatever grew at the origin.
        if (random.nextFloat() <= config.catalystChance() && s.cursor.read(below).isCollisionShapeFullBlock(s.level, below)) {
            RegionWriter.setBlock(region, origin, Blocks.SCULK_CATALYST.defaultBlockState(), 3);
        }
        int l = config.extraRareGrowths().sample(random);
        for (int j = 0; j < l; ++j) {
            // Each attempt draws an x then a z offset in [−2, 2] at the origin's height.
            BlockPos at = origin.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            // A shrieker is placed only on air with a sturdy top face below; occupied spots simply
            // fail.
            if (s.cursor.read(at).isAir() && s.cursor.read(at.below()).isFaceSturdy(s.level, at.below(), Direction.UP)) {
                RegionWriter.setBlock(region, at, Blocks.SCULK_SHRIEKER.defaultBlockState()
                        .setValue(SculkShriekerBlock.CAN_SUMMON, Boolean.TRUE), 3);
            }
        }
        return true;
    }

    /**
     * Sculk and vein always pass. Any other block must be air or a water source and touch a
     * full-cube collision shape on one of its six sides.
     */
    private boolean canSpreadFrom(int x, int y, int z) {
        BlockState state = read(x, y, z);
        if (behaviour(state) != DEFAULT) return true;
        if (!state.isAir() && !(state.is(Blocks.WATER) && state.getFluidState().isSource())) return false;
        for (Direction d : DIRS) {
            int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
            if (read(nx, ny, nz).isCollisionShapeFullBlock(level, scratch.set(nx, ny, nz))) return true;
        }
        return false;
    }

    private BlockState read(int x, int y, int z) {
        return cursor.read(x, y, z);
    }

    /**
     * Compares blocks by identity, so sculk and vein states with any property values map to their
     * code.
     */
    private static int behaviour(BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.SCULK) return SCULK;
        if (b == Blocks.SCULK_VEIN) return VEIN;
        // The result is DEFAULT whether or not the sampled check records a mismatch.
        if (VERIFY.sample()) VERIFY.result(!isOther(b), "sculk behaviour lookup", "no other mod's sculk behaviour", state.getBlock());
        return DEFAULT;
    }

    private static int faces(BlockState state) {
        // States without an index id (negative) are recomputed on every call and not cached.
        int id = StateIndex.id(state);
        if (id >= 0) {
            int v = FACES.get(id);
            if (v != 0) return v - 1;
        }
        int mask = 0;
        // Non-multiface states have none of the face properties and get mask 0.
        for (int i = 0; i < 6; i++) if (state.hasProperty(FACE[i]) && state.getValue(FACE[i])) mask |= (1 << i);
        if (id >= 0) FACES.put(id, mask + 1);
        return mask;
    }

    private boolean write(int x, int y, int z, BlockState state, @Block.UpdateFlags int flags) {
        // Allocates a new BlockPos per write and returns what RegionWriter.setBlock reports.
        return RegionWriter.setBlock(region, new BlockPos(x, y, z), state, flags);
    }

    // ============================ addCursors ============================

    private void addCursors(int amount) {
        // For example, an amount of 2500 creates cursors with 1000, 1000 and 500 charge. Once 32
        // cursors exist, the rest of the amount is used up without creating cursors.
        while (amount > 0) {
            int c = Math.min(amount, 1000);
            if (cursors < 32) {
                int i = cursors++;
                cx[i] = originX; cy[i] = originY; cz[i] = originZ;
                // decayDelay 1 gives a cursor one update on a non-sculk block, and updateDelay 0
                // lets it act on the next call.
                charge[i] = c; decayDelay[i] = 1; updateDelay[i] = 0; facings[i] = -1;
            }
            amount -= c;
        }
    }

    // ============================ updateCursors ============================

    private void updateCursors(boolean spread) {
        // Keeps cursors with positive charge by copying them down to index kept. Their order is
        // preserved, which matters because updates draw random numbers in cursor order.
        int n = cursors, kept = 0;
        for (int i = 0; i < n; i++) {
            update(i, spread);
            if (charge[i] > 0) {
                if (kept != i) {
                    cx[kept] = cx[i]; cy[kept] = cy[i]; cz[kept] = cz[i];
                    charge[kept] = charge[i]; updateDelay[kept] = updateDelay[i];
                    decayDelay[kept] = decayDelay[i]; facings[kept] = facings[i];
                }
                kept++;
            }
        }
        cursors = kept;
    }

    private void update(int i, boolean spread) {
        if (charge[i] <= 0) return;
        // After each update it performs, a cursor's updateDelay is set to 1, so this skips the
        // following call.
        if (updateDelay[i] > 0) { updateDelay[i]--; return; }
        int x = cx[i], y = cy[i], z = cz[i];
        BlockState state = read(x, y, z);
        int behaviour = behaviour(state);

        // Sculk stays sculk after spreading. For other blocks a successful spread may have changed
        // the block, for example into a vein or a vein with more faces, so state and behaviour are
        // read again.
        if (spread && attemptSpreadVein(behaviour, x, y, z, state, facings[i]) && behaviour != SCULK) {
            state = read(x, y, z);
            behaviour = behaviour(state); // SCULK spread keeps behaviour; vein spread retypes the cursor
        }

        // Charge is spent according to the block now at the cursor.
        charge[i] = attemptUseCharge(behaviour, i, spread);
        // A cursor out of charge discharges where it is and does not move; updateCursors then
        // drops it.
        if (charge[i] <= 0) { onDischarged(behaviour, state, x, y, z); return; }

        // The old position is discharged before moving, so a vein left behind loses faces touching
        // sculk or disappears.
        if (validMovementPos(x, y, z)) {
            onDischarged(behaviour, state, x, y, z);
            x = cx[i] = moveX; y = cy[i] = moveY; z = cz[i] = moveZ;
            double dx = (double) x - originX, dz = (double) z - originZ;
            // For example, dx = 12 and dz = 9 give 144 + 81 = 225, which is not below 225, so
            // charge becomes 0 and the cursor is dropped.
            if (!(dx * dx + dz * dz < Mth.square(15.0))) { charge[i] = 0; return; }
            state = read(x, y, z);
        }

        // facings comes from the block at the new position, but decayDelay below still uses the
        // behaviour at the starting position.
        if (behaviour(state) != DEFAULT) facings[i] = (state.getBlock() instanceof MultifaceBlock) ? faces(state) : 0;
        // On a default block, decayDelay counts down to 0, and the next update there makes
        // attemptUseCharge return 0. Standing on sculk or vein resets it to 1.
        decayDelay[i] = behaviour == DEFAULT ? Math.max(decayDelay[i] - 1, 0) : 1;
        updateDelay[i] = 1;
    }

    // ============================ movement cursor ============================

    /** Out-params for the next cursor position chosen by validMovementPos. */
    private int moveX, moveY, moveZ;

    /**
     * Each sculk or vein neighbour that is reachable in shuffled order becomes the candidate,
     * replacing earlier ones. The scan stops at the first vein with replaceable substrate. With no
     * candidate it returns false and leaves moveX/Y/Z unchanged.
     */
    private boolean validMovementPos(int x, int y, int z) {
        int[] o = order;
        for (int k = 0; k < NEIGHBOURS; k++) o[k] = k;
        // Draws 17 random ints on every call, even when no neighbour qualifies.
        shuffle(o, NEIGHBOURS);
        int mx = x, my = y, mz = z;
        for (int k = 0; k < NEIGHBOURS; k++) {
            int n = o[k];
            int px = x + NX[n], py = y + NY[n], pz = z + NZ[n];
            BlockState state = read(px, py, pz);
            if (behaviour(state) == DEFAULT) continue;
            if (movementUnobstructed(x, y, z, NX[n], NY[n], NZ[n])) {
                mx = px; my = py; mz = pz;
                if (hasSubstrateAccess(state, px, py, pz)) break;
            }
        }
        if (mx == x && my == y && mz == z) return false;
        moveX = mx; moveY = my; moveZ = mz;
        return true;
    }

    /**
     * Face neighbours are always reachable. An edge offset has exactly two nonzero components, and
     * it is reachable if either block one step along those axes lacks a sturdy face toward the
     * cursor; for example, (1, −1, 0) tests the EAST and DOWN blocks.
     */
    private boolean movementUnobstructed(int x, int y, int z, int dx, int dy, int dz) {
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1) return true;
        Direction ax = dx < 0 ? Direction.WEST : Direction.EAST;
        Direction ay = dy < 0 ? Direction.DOWN : Direction.UP;
        Direction az = dz < 0 ? Direction.NORTH : Direction.SOUTH;
        if (dx == 0) return unobstructed(x, y, z, ay) || unobstructed(x, y, z, az);
        return dy == 0 ? unobstructed(x, y, z, ax) || unobstructed(x, y, z, az) : unobstructed(x, y, z, ax) || unobstructed(x, y, z, ay);
    }

    private boolean unobstructed(int x, int y, int z, Direction d) {
        int bx = x + d.getStepX(), by = y + d.getStepY(), bz = z + d.getStepZ();
        // d.getOpposite() is the face of that block that points back at the cursor.
        return !read(bx, by, bz).isFaceSturdy(level, scratch.set(bx, by, bz), d.getOpposite());
    }

    private boolean hasSubstrateAccess(BlockState state, int x, int y, int z) {
        // True only for a vein with at least one attached face that touches a block in
        // SCULK_REPLACEABLE.
        if (!state.is(Blocks.SCULK_VEIN)) return false;
        int f = faces(state);
        for (int i = 0; i < 6; i++) {
            if ((f & (1 << i)) != 0) {
                Direction d = DIRS[i];
                if (read(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()).is(BlockTags.SCULK_REPLACEABLE)) return true;
            }
        }
        return false;
    }

    /**
     * Swaps a[j−1] with a[nextInt(j)] for j from n down to 2, using n−1 draws. Changing the draw
     * count or order shifts every later draw.
     */
    private void shuffle(int[] a, int n) {
        for (int j = n; j > 1; j--) {
            int k = random.nextInt(j);
            int t = a[j - 1]; a[j - 1] = a[k]; a[k] = t;
        }
    }

    // ============================ charge / spread ============================

    private boolean attemptSpreadVein(int behaviour, int x, int y, int z, BlockState state, int facing) {
        // On a non-sculk block, a fresh cursor (−1) only adds faces inside its own block. A cursor
        // remembering a vein mask regrows that vein only in air or water and otherwise fails. Mask
        // 0 falls through to the full spread.
        if (behaviour == DEFAULT) {
            if (facing == -1) return spreadAll(SAME_SPACE, state, x, y, z) > 0L;
            if (facing != 0) return (state.isAir() || state.getFluidState().is(Fluids.WATER))
                    ? regrow(x, y, z, state, facing) : false;
        }
        // Success means at least one face was placed somewhere.
        return spreadAll(VEINS, state, x, y, z) > 0L;
    }

    private int attemptUseCharge(int behaviour, int i, boolean spread) {
        int c = charge[i];
        // On a non-sculk block, charge is kept while decayDelay is positive and drops to 0
        // otherwise.
        if (behaviour == DEFAULT) return decayDelay[i] > 0 ? c : 0;

        int x = cx[i], y = cy[i], z = cz[i];
        if (behaviour == VEIN) {
            // During spread rounds a vein spends one charge per sculk block it places. Otherwise a
            // 1-in-5 draw halves the charge, rounding down, so 7 becomes 3.
            if (spread && attemptPlaceSculk(x, y, z)) return c - 1;
            return random.nextInt(CHARGE_DECAY_RATE) == 0 ? Mth.floor(c * 0.5f) : c;
        }

        // On sculk, 4 of 5 draws leave the charge unchanged; no draw happens when the charge is
        // already 0.
        if (c == 0 || random.nextInt(CHARGE_DECAY_RATE) != 0) return c;
        double ddx = (double) x - originX, ddy = (double) y - originY, ddz = (double) z - originZ;
        double distSqr = ddx * ddx + ddy * ddy + ddz * ddz;
        // With integer coordinates, distSqr < 1 holds only at the origin.
        boolean near = distSqr < Mth.square((double) NO_GROWTH_RADIUS);
        if (!near && canPlaceGrowth(x, y, z)) {
            // Growth succeeds with chance c/50, so 20 charge gives 20 in 50. The 50 is deducted
            // whether or not a growth was placed.
            if (random.nextInt(GROWTH_SPAWN_COST) < c) {
                BlockState growth = random.nextInt(11) == 0
                        ? Blocks.SCULK_SHRIEKER.defaultBlockState().setValue(SculkShriekerBlock.CAN_SUMMON, Boolean.TRUE)
                        : Blocks.SCULK_SENSOR.defaultBlockState();
                // Waterlogged when the position above holds any fluid.
                if (growth.hasProperty(BlockStateProperties.WATERLOGGED)
                        && !cursor.readFluid(x, y + 1, z).isEmpty()) {
                    growth = growth.setValue(BlockStateProperties.WATERLOGGED, Boolean.TRUE);
                }
                write(x, y + 1, z, growth, 3);
            }
            return Math.max(0, c - GROWTH_SPAWN_COST);
        }
        // Without a growth, a further 1-in-10 draw decides whether extra decay applies.
        if (random.nextInt(ADDITIONAL_DECAY_RATE) != 0) return c;
        if (near) return c - 1;
        // Decay grows with distance: f = (dist − 1)², scaled by 23² = 529 and capped at 1, and g
        // is half the charge times that, at least 1. For example, dist 12 and charge 100 give f =
        // 121, f1 ≈ 0.229, g = 11, leaving 89. From distance 24 on, the charge is halved.
        float f = Mth.square((float) Math.sqrt(distSqr) - 1.0f);
        int j = Mth.square(23);
        float f1 = Math.min(1.0f, f / (float) j);
        int g = Math.max(1, (int) ((float) c * f1 * 0.5f));
        return c - g;
    }

    /** A growth fits if the block above is air or water and at most two sensors/shriekers are nearby. */
    private boolean canPlaceGrowth(int x, int y, int z) {
        BlockState above = read(x, y + 1, z);
        if (!above.isAir() && !(above.is(Blocks.WATER) && above.getFluidState().is(Fluids.WATER))) return false;
        // The box covers x±4, z±4 and y to y+2, and counting stops at the third sensor or
        // shrieker.
        int found = 0;
        for (int bz = z - 4; bz <= z + 4; bz++)
            for (int by = y; by <= y + 2; by++)
                for (int bx = x - 4; bx <= x + 4; bx++) {
                    BlockState s = read(bx, by, bz);
                    if (s.is(Blocks.SCULK_SENSOR) || s.is(Blocks.SCULK_SHRIEKER)) {
                        if (++found > 2) return false;
                    }
                }
        return true;
    }

    private void onDischarged(int behaviour, BlockState state, int x, int y, int z) {
        if (behaviour == VEIN) veinDischarged(state, x, y, z);
    }

    /** SculkVeinBlock.onDischarged: remove sculk-adjacent faces, then replace a faceless vein with air or water. */
    private void veinDischarged(BlockState state, int x, int y, int z) {
        // The face property reads below need a vein state.
        if (!state.is(Blocks.SCULK_VEIN)) return;
        for (int i = 0; i < 6; i++) {
            BooleanProperty p = FACE[i];
            Direction d = DIRS[i];
            // Only faces resting against sculk are cleared; faces on other blocks stay.
            if (state.getValue(p) && read(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()).is(Blocks.SCULK))
                state = state.setValue(p, Boolean.FALSE);
        }
        // A vein with no faces left becomes water if the position holds fluid, else air.
        if (faces(state) == 0) {
            FluidState fluid = cursor.readFluid(x, y, z);
            state = (fluid.isEmpty() ? Blocks.AIR : Blocks.WATER).defaultBlockState();
        }
        // Written even when nothing changed.
        write(x, y, z, state, 3);
    }

    /**
     * Tries the vein's faces in random order and turns the first supporting block in
     * SCULK_REPLACEABLE_WORLD_GEN into sculk.
     */
    private boolean attemptPlaceSculk(int x, int y, int z) {
        BlockState state = read(x, y, z);
        int[] o = order;
        for (int k = 0; k < 6; ++k) o[k] = k;
        // Five draws are consumed even for a state with no faces.
        shuffle(o, 6);
        int f = faces(state);
        for (int k = 0; k < 6; ++k) {
            int di = o[k];
            if ((f & (1 << di)) == 0) continue;
            Direction d = DIRS[di];
            int bx = x + d.getStepX(), by = y + d.getStepY(), bz = z + d.getStepZ();
            BlockState target = read(bx, by, bz);
            if (target.is(BlockTags.SCULK_REPLACEABLE_WORLD_GEN)) {
                BlockState sculk = Blocks.SCULK.defaultBlockState();
                write(bx, by, bz, sculk, 3);
                // The new sculk is not a vein, so it spreads veins from all six faces.
                spreadAll(VEINS, sculk, bx, by, bz);
                Direction back = d.getOpposite();
                // Neighbouring veins are discharged so they drop faces touching the new sculk; the
                // direction back to the cursor's block is skipped.
                for (Direction d2 : DIRS) {
                    if (d2 == back) continue;
                    int nx = bx + d2.getStepX(), ny = by + d2.getStepY(), nz = bz + d2.getStepZ();
                    BlockState n = read(nx, ny, nz);
                    if (n.is(Blocks.SCULK_VEIN)) veinDischarged(n, nx, ny, nz);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh vein with only the remembered faces that can still attach; with none, it
     * writes nothing and returns false.
     */
    private boolean regrow(int x, int y, int z, BlockState state, int facing) {
        boolean any = false;
        BlockState vein = Blocks.SCULK_VEIN.defaultBlockState();
        for (int i = 0; i < 6; i++) {
            if ((facing & (1 << i)) == 0) continue;
            Direction d = DIRS[i];
            int bx = x + d.getStepX(), by = y + d.getStepY(), bz = z + d.getStepZ();
            if (MultifaceBlock.canAttachTo(level, d, scratch.set(bx, by, bz), read(bx, by, bz))) {
                vein = vein.setValue(FACE[i], Boolean.TRUE);
                any = true;
            }
        }
        if (!any) return false;
        // Waterlogged whenever the replaced state holds any fluid.
        if (!state.getFluidState().isEmpty())
            vein = vein.setValue(BlockStateProperties.WATERLOGGED, Boolean.TRUE);
        write(x, y, z, vein, 3);
        return true;
    }

    /**
     * A vein spreads only from its attached faces, while any other block acts as attached on all
     * six. Each face tries its 4 perpendicular directions, so the total is at most 24.
     */
    private long spreadAll(int kind, BlockState state, int x, int y, int z) {
        boolean other = !state.is(Blocks.SCULK_VEIN);
        int f = faces(state);
        long total = 0L;
        for (int fi = 0; fi < 6; ++fi) {
            if (other || (f & (1 << fi)) != 0) {
                long count = 0L;
                for (int di = 0; di < 6; ++di) {
                    if (spreadFromFaceTowardDirection(kind, other, f, x, y, z, fi, di)) count++;
                }
                total += count;
            }
        }
        return total;
    }

    private boolean spreadFromFaceTowardDirection(int kind, boolean other, int f, int x, int y, int z, int fi, int di) {
        Direction face = DIRS[fi];
        Direction dir = DIRS[di];
        // A direction on the face's own axis is not a spread direction.
        if (dir.getAxis() == face.getAxis()) return false;
        if (!other) {
            // A vein spreads only from a face it has, and never toward a direction it already
            // covers.
            if ((f & (1 << fi)) == 0) return false;
            if ((f & (1 << di)) != 0) return false;
        }
        // SAME_SPACE tries only type 0. VEINS tries up to three position types in order, and the
        // first that accepts wins.
        int types = kind == SAME_SPACE ? 1 : 3;
        for (int t = 0; t < types; t++) {
            int px, py, pz;
            Direction pface;
            // For example, with face DOWN and dir NORTH, type 0 adds a NORTH face in the same
            // block and type 1 puts a DOWN face in the block to the north. Type 2 goes north and
            // down and attaches a SOUTH face, wrapping around the edge of the supporting block.
            if (t == 0) { px = x; py = y; pz = z; pface = dir; }
            else if (t == 1) {
                px = x + dir.getStepX(); py = y + dir.getStepY(); pz = z + dir.getStepZ();
                pface = face;
            } else {
                px = x + dir.getStepX() + face.getStepX(); py = y + dir.getStepY() + face.getStepY();
                pz = z + dir.getStepZ() + face.getStepZ();
                pface = dir.getOpposite();
            }
            BlockState at = read(px, py, pz);
            // Later types are not tried once one position accepts, even if the write fails.
            if (canSpreadInto(x, y, z, px, py, pz, pface, at)) return placeBlock(px, py, pz, pface, at);
        }
        return false;
    }

    private boolean canSpreadInto(int x, int y, int z, int px, int py, int pz, Direction face, BlockState at) {
        // The attached block is the one the new face would rest on.
        int ax = px + face.getStepX(), ay = py + face.getStepY(), az = pz + face.getStepZ();
        BlockState attached = read(ax, ay, az);
        if (attached.is(Blocks.SCULK) || attached.is(Blocks.SCULK_CATALYST) || attached.is(Blocks.MOVING_PISTON)) return false;
        // Manhattan distance 2 marks a wrap-around. It is blocked when the crossed block at x+back
        // has a sturdy face turned back toward the source.
        if (Math.abs(px - x) + Math.abs(py - y) + Math.abs(pz - z) == 2) {
            Direction back = face.getOpposite();
            int bx = x + back.getStepX(), by = y + back.getStepY(), bz = z + back.getStepZ();
            if (read(bx, by, bz).isFaceSturdy(level, scratch.set(bx, by, bz), face)) return false;
        }
        FluidState fluid = at.getFluidState();
        // Only positions with no fluid or water may be entered, and never fire.
        if (!fluid.isEmpty() && !fluid.is(Fluids.WATER)) return false;
        if (at.is(BlockTags.FIRE)) return false;
        if (at.canBeReplaced() || at.isAir() || at.is(Blocks.SCULK_VEIN)
                || (at.is(Blocks.WATER) && at.getFluidState().isSource())) {
            // A vein must not already have this face, and the face must be able to attach to the
            // block behind it.
            return (!at.is(Blocks.SCULK_VEIN) || (faces(at) & (1 << face.ordinal())) == 0)
                    && MultifaceBlock.canAttachTo(level, face, scratch2.set(ax, ay, az), attached);
        }
        return false;
    }

    private boolean placeBlock(int px, int py, int pz, Direction face, BlockState at) {
        BlockState base;
        // An existing vein gains a face, and a water source becomes a waterlogged vein.
        if (at.is(Blocks.SCULK_VEIN)) base = at;
        else if (at.getFluidState().isSourceOfType(Fluids.WATER))
            base = Blocks.SCULK_VEIN.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, Boolean.TRUE);
        else base = Blocks.SCULK_VEIN.defaultBlockState();
        BlockState placed = base.setValue(FACE[face.ordinal()], Boolean.TRUE);
        // Marks the target for post-processing in its chunk, and writes with UPDATE_CLIENTS only
        // instead of the flags 3 used elsewhere.
        cursor.chunk(px >> 4, pz >> 4).markPosForPostprocessing(scratch.set(px, py, pz));
        return write(px, py, pz, placed, Block.UPDATE_CLIENTS);
    }
}
