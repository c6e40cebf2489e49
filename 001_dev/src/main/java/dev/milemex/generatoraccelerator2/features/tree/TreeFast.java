/*
 * Places a tree feature straight into a Ga2Region while drawing from the RandomSource in the same
 * order as TreeFeature.place. The public place chooses where leaf positions are stored, then hands
 * off to an overload that wraps each block kind in a setter. Each setter records the position and
 * writes it to the region. doPlace checks the vertical range and the free height, then places
 * roots, trunk and foliage. Decorators run next, either on a full TreeDecorator.Context or through
 * the bee-nest replay in TreeBees. After that, leaf distances are propagated inside the tree's
 * bounding box, and the blocks on each face of the filled voxel shape get shape updates.
 */
package dev.milemex.generatoraccelerator2.features.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionWriter;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;
import dev.milemex.generatoraccelerator2.platform.Names;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.rootplacers.RootPlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

/** Region-optimised {@code TreeFeature.place}; every vanilla random draw mirrored in order. */
public final class TreeFast {

    private TreeFast() {}

    /** {@code setBlock} flags for the tree's own blocks. */
    private static final int KNOWN_SHAPE = 19;

    /**
     * Cached because Direction.values() returns a fresh array on every call, and the neighbour
     * loops below run once per visited block.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Per trunk placer class: whether it keeps {@link TrunkPlacer}'s own
     * {@code isFree}/{@code validTreePos}, so the cursor-based test can be used.
     */
    private static final Map<Class<?>, Boolean> BASE_FREE_TEST = new ConcurrentHashMap<>();
    /**
     * Walks from the placer class up to, but not including, TrunkPlacer. If any class on the way
     * declares a two-parameter method that Names.mojangMethod reports as isFree or validTreePos,
     * the answer is FALSE. The result is cached per class, so the reflection runs once per placer
     * type, even across threads.
     */
    private static boolean usesBaseFreeTest(Class<?> placer) {
        return BASE_FREE_TEST.computeIfAbsent(placer, cls -> {
            try {
                for (Class<?> c = cls; c != null && c != TrunkPlacer.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        String name = Names.mojangMethod(m.getName());
                        if ((name.equals("isFree") || name.equals("validTreePos")) && m.getParameterCount() == 2) {
                            return Boolean.FALSE;
                        }
                    }
                }
            } catch (LinkageError ignored) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        });
    }

    /**
     * Returns false whenever doPlace rejects the tree or produces neither logs nor leaves. Blocks
     * already written to the region stay written.
     */
    public static boolean place(FeaturePlaceContext<?> ctx, Ga2Region region) {
        WorldGenLevel level = ctx.level();
        RandomSource random = ctx.random();
        BlockPos origin = ctx.origin();
        TreeConfiguration config = (TreeConfiguration) ctx.config();
        // This one cursor serves every block read in this file: the free-height scan, the
        // leaf-distance propagation and the edge updates.
        SectionCursor cursor = SectionCursor.mine(6, region);
        FeatureStats.fast(TreeFeature.class);

        Set<BlockPos> roots = Sets.newHashSet();
        Set<BlockPos> logs = Sets.newHashSet();
        // The leaf fan-out Set is only ever read by TreeDecorator.place. With no
        // decorators, or with the whitelisted bee-nest decorators we replay
        // inline, nothing reads it and it is pure overhead. A custom decorator
        // may read it, so it forces the full-fidelity path.
        boolean setLeaves = !config.decorators.isEmpty() && !TreeBees.handles(config.decorators);
        // Otherwise leaves go into a packed set reused across trees on this thread.
        Set<BlockPos> leaves = setLeaves ? Sets.newHashSet() : null;
        // Exactly one of leaves and leafKeys is non-null from here on, and every later branch
        // tests which one it is.
        LongOpenHashSet leafKeys = setLeaves ? null : LeafKeys.take();
        Set<BlockPos> decorations = Sets.newHashSet();
        try {
            return place(level, random, origin, config, cursor, region, roots, logs, leaves, leafKeys, decorations);
        } finally {
            // give clears the set before putting it back in the pool. This runs in finally, so the
            // set returns to the pool even when placement throws.
            if (leafKeys != null) {
                LeafKeys.give(leafKeys);
            }
        }
    }

    /**
     * Each setter stores pos.immutable() because placers may pass a MutableBlockPos that they keep
     * changing afterwards.
     */
    private static boolean place(WorldGenLevel level, RandomSource random, BlockPos origin, TreeConfiguration config, SectionCursor cursor, Ga2Region region,
            Set<BlockPos> roots, Set<BlockPos> logs, Set<BlockPos> leaves, LongOpenHashSet leafKeys, Set<BlockPos> decorations) {
        BiConsumer<BlockPos, BlockState> rootSetter = (pos, state) -> {
            roots.add(pos.immutable());
            RegionWriter.setBlock(region, pos, state, KNOWN_SHAPE);
        };
        BiConsumer<BlockPos, BlockState> logSetter = (pos, state) -> {
            logs.add(pos.immutable());
            RegionWriter.setBlock(region, pos, state, KNOWN_SHAPE);
        };
        // isSet answers from the same store that set writes to, so the foliage placer sees every
        // leaf it has already placed.
        FoliagePlacer.FoliageSetter foliageSetter = new FoliagePlacer.FoliageSetter() {
            @Override
            public void set(BlockPos pos, BlockState state) {
                if (leaves != null) {
                    leaves.add(pos.immutable());
                } else {
                    // asLong packs the coordinates into one long. BlockPos.of in TreeBees and
                    // MutableBlockPos.set in encapsulate turn it back into a position.
                    leafKeys.add(pos.asLong());
                }
                RegionWriter.setBlock(region, pos, state, KNOWN_SHAPE);
            }

            @Override
            public boolean isSet(BlockPos pos) {
                return leaves != null ? leaves.contains(pos) : leafKeys.contains(pos.asLong());
            }
        };
        BiConsumer<BlockPos, BlockState> decorationSetter = (pos, state) -> {
            decorations.add(pos.immutable());
            RegionWriter.setBlock(region, pos, state, KNOWN_SHAPE);
        };
        boolean placed = doPlace(level, cursor, random, origin, rootSetter, logSetter, foliageSetter, config);
        // Roots alone do not count as a tree. Without logs or leaves the method returns false
        // before any decorator runs.
        if (!placed || (logs.isEmpty() && (leaves != null ? leaves.isEmpty() : leafKeys.isEmpty()))) {
            return false;
        }
        // A Set of leaves exists only when there is at least one decorator that TreeBees does not
        // handle. With no decorators at all, neither branch runs.
        if (leaves != null) {
            TreeDecorator.Context context = new TreeDecorator.Context(level, decorationSetter, random, logs, leaves, roots);
            config.decorators.forEach(decorator -> decorator.place(context));
        } else if (!config.decorators.isEmpty()) {
            // Bee-nest decorators are replayed on the packed leaf set.
            TreeBees.place(config.decorators, level, decorationSetter, random, logs, leafKeys, roots);
        }
        // The box is null only when roots, logs, leaves and decorations are all empty.
        BoundingBox box = encapsulate(roots, logs, leaves, leafKeys, decorations);
        if (box == null) {
            return false;
        }
        // Leaf distances are settled first. The edge pass then scans the resulting shape, with the
        // shape's cell (0,0,0) mapped to the box's minimum corner.
        DiscreteVoxelShape shape = updateLeaves(cursor, region, box, logs, decorations, roots);
        updateShapeAtEdge(cursor, region, level, shape, box.minX(), box.minY(), box.minZ());
        return true;
    }

    /**
     * Grows the box over roots, logs and decorations, then over the leaves in whichever form is
     * present. Example: logs at (0,64,0) and (0,65,0) plus a leaf at (1,66,0) give x 0..1, y
     * 64..66, z 0..0.
     */
    private static BoundingBox encapsulate(Set<BlockPos> roots, Set<BlockPos> logs, Set<BlockPos> leaves, LongOpenHashSet leafKeys, Set<BlockPos> decorations) {
        BoundingBox box = add(add(add(null, roots), logs), decorations);
        if (leaves != null) {
            box = add(box, leaves);
        }
        if (leafKeys != null && !leafKeys.isEmpty()) {
            // One mutable position is reused for every packed key to avoid allocating per leaf.
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            LongIterator it = leafKeys.iterator();
            while (it.hasNext()) {
                pos.set(it.nextLong());
                box = box == null ? new BoundingBox(pos) : box.encapsulate(pos);
            }
        }
        return box;
    }

    /**
     * A null box starts from the first position in the set; an empty set returns the box
     * unchanged.
     */
    private static BoundingBox add(BoundingBox box, Set<BlockPos> set) {
        for (BlockPos pos : set) {
            box = box == null ? new BoundingBox(pos) : box.encapsulate(pos);
        }
        return box;
    }

    /** Per-thread pooled set for leaf positions packed as longs. */
    private static final class LeafKeys {
        /**
         * Each thread gets a one-slot array. A null slot means the pooled set is currently taken,
         * or was never created.
         */
        private static final ThreadLocal<LongOpenHashSet[]> MINE = ThreadLocal.withInitial(() -> new LongOpenHashSet[1]);

        /**
         * While a set is out, a nested take on the same thread gets a fresh set, so two trees
         * never share one.
         */
        static LongOpenHashSet take() {
            LongOpenHashSet[] slot = MINE.get();
            LongOpenHashSet set = slot[0];
            if (set == null) {
                return new LongOpenHashSet();
            }
            slot[0] = null;
            return set;
        }

        /**
         * Whatever the slot holds is overwritten, so at most one set per thread is kept.
         */
        static void give(LongOpenHashSet set) {
            set.clear();
            MINE.get()[0] = set;
        }
    }

    /** Updates the block shapes on both sides of every face of the filled shape. */
    private static void updateShapeAtEdge(SectionCursor cursor, Ga2Region region, WorldGenLevel level, DiscreteVoxelShape shape, int ox, int oy, int oz) {
        // Each axis pass walks every row of cells one step past the end, so a run of full cells
        // that reaches the boundary still closes. Empty-to-full emits the negative-side face at
        // the current cell, and full-to-empty emits the positive-side face at the previous cell.
        // Example: on a z row with sz=5 and cells 2 and 3 full, this gives NORTH at oz+2 and SOUTH
        // at oz+3.
        int sx = shape.getXSize();
        int sy = shape.getYSize();
        int sz = shape.getZSize();
        // Null when leaf rules are off; edgeFace then falls back to updateShape.
        LeafUpdates.Edge edge = LeafUpdates.allowed() ? LeafUpdates.Edge.start() : null;
        BlockPos.MutableBlockPos inside = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos outside = new BlockPos.MutableBlockPos();
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                boolean prev = false;
                for (int z = 0; z <= sz; z++) {
                    boolean full = z != sz && shape.isFull(x, y, z);
                    if (!prev && full) {
                        edgeFace(edge, cursor, region, level, inside, outside, Direction.NORTH, ox + x, oy + y, oz + z);
                    }
                    if (prev && !full) {
                        edgeFace(edge, cursor, region, level, inside, outside, Direction.SOUTH, ox + x, oy + y, oz + z - 1);
                    }
                    prev = full;
                }
            }
        }
        // The same scan along y, emitting DOWN and UP faces.
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                boolean prev = false;
                for (int y = 0; y <= sy; y++) {
                    boolean full = y != sy && shape.isFull(x, y, z);
                    if (!prev && full) {
                        edgeFace(edge, cursor, region, level, inside, outside, Direction.DOWN, ox + x, oy + y, oz + z);
                    }
                    if (prev && !full) {
                        edgeFace(edge, cursor, region, level, inside, outside, Direction.UP, ox + x, oy + y - 1, oz + z);
                    }
                    prev = full;
                }
            }
        }
        // The same scan along x, emitting WEST and EAST faces.
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                boolean prev = false;
                for (int x = 0; x <= sx; x++) {
                    boolean full = x != sx && shape.isFull(x, y, z);
                    if (!prev && full) {
                        edgeFace(edge, cursor, region, level, inside, outside, Direction.WEST, ox + x, oy + y, oz + z);
                    }
                    if (prev && !full) {
                        edgeFace(edge, cursor, region, level, inside, outside, Direction.EAST, ox + x - 1, oy + y, oz + z);
                    }
                    prev = full;
                }
            }
        }
    }

    /**
     * The inside cell is updated against its neighbour across face d. The neighbour is then
     * updated against the already-updated inside state, so the second update sees the first one's
     * result.
     */
    private static void edgeFace(LeafUpdates.Edge edge, SectionCursor cursor, Ga2Region region, WorldGenLevel level,
            BlockPos.MutableBlockPos inside, BlockPos.MutableBlockPos outside, Direction d, int x, int y, int z) {
        inside.set(x, y, z);
        outside.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
        BlockState state = cursor.read(x, y, z);
        BlockState neighbour = cursor.read(outside.getX(), outside.getY(), outside.getZ());
        // Both states are read before either write.
        BlockState updated = edge != null
                ? edge.update(state, d, neighbour, level, inside, outside)
                : state.updateShape(level, level, inside, d, outside, neighbour, level.getRandom());
        // Block states are canonical instances, so a reference comparison is enough to detect a
        // change and skip the write.
        if (state != updated) {
            RegionWriter.setBlock(region, inside, updated, 2);
        }
        BlockState neighbourUpdated = edge != null
                ? edge.update(neighbour, d.getOpposite(), updated, level, outside, inside)
                : neighbour.updateShape(level, level, outside, d.getOpposite(), inside, updated, level.getRandom());
        if (neighbour != neighbourUpdated) {
            RegionWriter.setBlock(region, outside, neighbourUpdated, 2);
        }
    }

    /** Mirrors {@code TreeFeature.doPlace}, RNG call order intact. */
    private static boolean doPlace(WorldGenLevel level, SectionCursor cursor, RandomSource random, BlockPos origin, BiConsumer<BlockPos, BlockState> rootSetter, BiConsumer<BlockPos, BlockState> logSetter, FoliagePlacer.FoliageSetter foliageSetter, TreeConfiguration config) {
        // height, then foliageHeight, then radius, then the root trunk origin: the draws happen in
        // this order. Reordering them would shift every later random value.
        int height = config.trunkPlacer.getTreeHeight(random);
        int foliageHeight = config.foliagePlacer.foliageHeight(random, height, config);
        int trunkHeight = height - foliageHeight;
        int radius = config.foliagePlacer.foliageRadius(random, trunkHeight);
        BlockPos trunkOrigin = config.rootPlacer.map(root -> root.getTrunkOrigin(origin, random)).orElse(origin);
        // Example: origin and trunk origin at y=64 with height 5 give minY=64 and maxY=70. Both
        // must lie inside the level's range, with one block of margin at the bottom.
        int minY = Math.min(origin.getY(), trunkOrigin.getY());
        int maxY = Math.max(origin.getY(), trunkOrigin.getY()) + height + 1;
        if (minY < level.getMinY() + 1 || maxY > level.getMaxY() + 1) {
            return false;
        }
        // The tree continues if the free height reaches the full height, or reaches the clipped
        // minimum when there is one. Example: height 10, free 6, clipped 5 continues, and 6 is
        // passed on as the trunk height.
        OptionalInt clipped = config.minimumSize.minClippedHeight();
        int free = getMaxFreeTreeHeight(level, cursor, height, trunkOrigin, config);
        if (free < height && (clipped.isEmpty() || free < clipped.getAsInt())) {
            return false;
        }
        // The root placer may reject the tree, and then no trunk or foliage is drawn.
        if (config.rootPlacer.isPresent() && !config.rootPlacer.get().placeRoots(level, rootSetter, random, origin, trunkOrigin, config)) {
            return false;
        }
        // The trunk gets the free height rather than the drawn height, so a clipped tree grows
        // shorter.
        List<FoliagePlacer.FoliageAttachment> attachments = config.trunkPlacer.placeTrunk(level, logSetter, random, free, trunkOrigin, config);
        // Foliage is created for each attachment in the order the trunk placer returned them.
        attachments.forEach(attachment -> config.foliagePlacer.createFoliage(level, foliageSetter, random, config, free, attachment, foliageHeight, radius));
        return true;
    }

    /** Mirrors {@code TreeFeature.getMaxFreeTreeHeight}, reading through the cursor where possible. */
    private static int getMaxFreeTreeHeight(WorldGenLevel level, SectionCursor cursor, int height, BlockPos origin, TreeConfiguration config) {
        // Scans layers 0 to height+1 around the origin, each a square of half-width taken from
        // minimumSize. The first blocked cell returns i-2 (blocked at i=5 gives 3), and a fully
        // clear column returns height.
        TrunkPlacer trunk = config.trunkPlacer;
        boolean vanillaTest = usesBaseFreeTest(trunk.getClass());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= height + 1; i++) {
            int size = config.minimumSize.getSizeAtHeight(height, i);
            for (int dx = -size; dx <= size; dx++) {
                for (int dz = -size; dz <= size; dz++) {
                    pos.setWithOffset(origin, dx, i, dz);
                    // Placers keeping the base test are checked on the cursor:
                    // air, replaceable or log counts as free.
                    boolean blocked;
                    if (vanillaTest) {
                        BlockState state = cursor.read(pos);
                        // On the cursor path, air, tree-replaceable blocks and logs count as free.
                        // A vine also blocks unless ignoreVines is set.
                        boolean free = state.isAir() || state.is(BlockTags.REPLACEABLE_BY_TREES) || state.is(BlockTags.LOGS);
                        blocked = !free || (!config.ignoreVines && state.is(Blocks.VINE));
                    } else {
                        // Overriding placers keep their own isFree, which is read through the
                        // level rather than the cursor.
                        blocked = !trunk.isFree(level, pos) || (!config.ignoreVines && level.isStateAtPosition(pos, s -> s.is(Blocks.VINE)));
                    }
                    if (blocked) {
                        return i - 2;
                    }
                }
            }
        }
        return height;
    }

    /**
     * Mirrors {@code TreeFeature.updateLeaves}, using {@link LeafSets} when
     * available and falling back to a set-based queue otherwise.
     */
    private static DiscreteVoxelShape updateLeaves(SectionCursor cursor, Ga2Region region, BoundingBox box, Set<BlockPos> logs, Set<BlockPos> decorations, Set<BlockPos> roots) {
        // One voxel per block in the box. Decorations and roots are filled first, so the
        // propagation treats them as already visited.
        DiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(box.getXSpan(), box.getYSpan(), box.getZSpan());
        for (BlockPos pos : decorations) {
            if (box.isInside(pos)) {
                shape.fill(pos.getX() - box.minX(), pos.getY() - box.minY(), pos.getZ() - box.minZ());
            }
        }
        for (BlockPos pos : roots) {
            if (box.isInside(pos)) {
                shape.fill(pos.getX() - box.minX(), pos.getY() - box.minY(), pos.getZ() - box.minZ());
            }
        }
        LeafSets levels = LeafSets.get();
        // This path is taken only when LeafSets is enabled and begin accepts the box and logs.
        // Otherwise the set-based queue below does the same work.
        if (LeafSets.ENABLED && levels.begin(box, logs)) {
            boolean rules = LeafUpdates.allowed();
            int minX = box.minX();
            int minY = box.minY();
            int minZ = box.minZ();
            int dist = 0;
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Always takes from the lowest non-empty bucket. A distance of 7 or more means every
            // bucket is drained.
            while (true) {
                if (dist < 7 && levels.isEmpty(dist)) {
                    dist++;
                    continue;
                }
                if (dist >= 7) {
                    return shape;
                }
                levels.poll(dist);
                int x = levels.x;
                int y = levels.y;
                int z = levels.z;
                // Queued positions outside the box are dropped without filling their cell.
                if (!box.isInside(x, y, z)) {
                    continue;
                }
                // Entries at distance 0 keep their state. All other entries get DISTANCE set to
                // their bucket number.
                if (dist != 0) {
                    BlockState state = cursor.read(x, y, z);
                    RegionWriter.setBlock(region, at.set(x, y, z), state.setValue(BlockStateProperties.DISTANCE, dist), KNOWN_SHAPE);
                }
                shape.fill(x - minX, y - minY, z - minZ);
                for (Direction direction : DIRECTIONS) {
                    int nx = x + direction.getStepX();
                    int ny = y + direction.getStepY();
                    int nz = z + direction.getStepZ();
                    // Cells outside the box or already filled are never re-queued, which bounds
                    // the work to one visit per cell.
                    if (!box.isInside(nx, ny, nz) || shape.isFull(nx - minX, ny - minY, nz - minZ)) {
                        continue;
                    }
                    // A neighbour with no leaf distance (-1) is not a leaf, so propagation stops
                    // there.
                    int distance = distance(cursor.read(nx, ny, nz), rules);
                    if (distance < 0) {
                        continue;
                    }
                    // Example: from bucket 2, a neighbour storing 7 is queued at 3, while one
                    // storing 1 is queued at 1. dist then drops to 1, so that neighbour is
                    // processed next. A result of 7 is never queued.
                    int nextDist = Math.min(distance, dist + 1);
                    if (nextDist < 7) {
                        levels.add(nextDist, nx, ny, nz);
                        dist = Math.min(dist, nextDist);
                    }
                }
            }
        }
        return updateLeavesWithSets(cursor, region, box, logs, shape);
    }

    /** Leaf distance of the state, or -1 if it has none. */
    private static int distance(BlockState state, boolean rules) {
        // With the leaf rules on, LeafUpdates supplies the distance. Otherwise the vanilla
        // DISTANCE property is used, and -1 means the block has none.
        if (rules) {
            return LeafUpdates.distance(state);
        }
        OptionalInt d = LeavesBlock.getOptionalDistanceAt(state);
        return d.isEmpty() ? -1 : d.getAsInt();
    }

    /** Set-based distance queue, used when {@link LeafSets} is unavailable. */
    private static DiscreteVoxelShape updateLeavesWithSets(SectionCursor cursor, Ga2Region region, BoundingBox box, Set<BlockPos> logs, DiscreteVoxelShape shape) {
        boolean rules = LeafUpdates.allowed();
        List<Set<BlockPos>> levels = Lists.newArrayList();
        for (int i = 0; i < 7; i++) {
            levels.add(Sets.newHashSet());
        }
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        int dist = 0;
        // All logs are seeded at distance 0. This queue has no cursor fast path, but it follows
        // the same visiting and filling rules as the loop above.
        levels.get(0).addAll(logs);
        while (true) {
            if (dist < 7 && levels.get(dist).isEmpty()) {
                dist++;
                continue;
            }
            if (dist >= 7) {
                return shape;
            }
            // Within a bucket, entries come out in HashSet iteration order. Each one is removed
            // before it is processed, so it cannot be taken twice.
            Iterator<BlockPos> iterator = levels.get(dist).iterator();
            BlockPos pos = iterator.next();
            iterator.remove();
            if (!box.isInside(pos)) {
                continue;
            }
            // Only entries beyond distance 0 are rewritten, so the seeded logs keep their own
            // state.
            if (dist != 0) {
                BlockState state = cursor.read(pos);
                RegionWriter.setBlock(region, pos, state.setValue(BlockStateProperties.DISTANCE, dist), KNOWN_SHAPE);
            }
            shape.fill(pos.getX() - box.minX(), pos.getY() - box.minY(), pos.getZ() - box.minZ());
            for (Direction direction : DIRECTIONS) {
                neighbour.setWithOffset(pos, direction);
                if (!box.isInside(neighbour)) {
                    continue;
                }
                int lx = neighbour.getX() - box.minX();
                int ly = neighbour.getY() - box.minY();
                int lz = neighbour.getZ() - box.minZ();
                if (shape.isFull(lx, ly, lz)) {
                    continue;
                }
                int distance = distance(cursor.read(neighbour), rules);
                if (distance < 0) {
                    continue;
                }
                int nextDist = Math.min(distance, dist + 1);
                if (nextDist < 7) {
                    // An immutable copy is stored because neighbour is one mutable position reused
                    // for every direction.
                    levels.get(nextDist).add(neighbour.immutable());
                    dist = Math.min(dist, nextDist);
                }
            }
        }
    }

}
