package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.chunkio.StateReads;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Fast {@code OreFeature}: the vanilla ore-vein geometry — a line of up to {@code size}
 * overlapping spheres — with the blocks read and written directly through the region's
 * chunk sections.
 * <p>Target matching goes through precomputed {@link OreTargets} masks when available,
 * memoized against the previously seen state; otherwise the config's target list is
 * tested in order.
 */
public final class OreFast {
    private OreFast() { }

    /**
     * Per-thread visited bitmap for the cube, reused across placements; each call clears
     * only the words the cube can use.
     */
    private static final ThreadLocal<long[]> VISITED = ThreadLocal.withInitial(() -> new long[256]);

    /**
     * Resolves block positions to the region's chunk sections, acquiring each section once
     * per placement and releasing all of them on {@link #close}.
     */
    private static final class Sections {
        private Ga2Region region;
        private int minSection;
        private int sectionCount;
        private LevelChunkSection[] acquired = new LevelChunkSection[8];
        private int acquiredCount;
        // Last chunk looked up, reused while queries stay in the same chunk column
        private ChunkAccess chunk;
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;
        // Single-entry section cache keyed by section coordinates
        private LevelChunkSection last;
        private int lastKeyX = Integer.MIN_VALUE;
        private int lastKeyY;
        private int lastKeyZ;

        Sections start(Ga2Region region) {
            this.region = region;
            this.minSection = region.ga2$minY() >> 4;
            this.sectionCount = (region.ga2$maxY() >> 4) - minSection;
            this.acquiredCount = 0;
            this.chunk = null;
            this.chunkX = Integer.MIN_VALUE;
            this.chunkZ = Integer.MIN_VALUE;
            this.last = null;
            this.lastKeyX = Integer.MIN_VALUE;
            return this;
        }

        LevelChunkSection section(int x, int y, int z) {
            // The range check happens before any chunk lookup, so y outside the region's sections
            // returns null and never loads or locks a chunk.
            int idx = (y >> 4) - minSection;
            if (idx < 0 || idx >= sectionCount) return null;
            int sx = x >> 4, sy = y >> 4, sz = z >> 4;
            if (last != null && lastKeyX == sx && lastKeyY == sy && lastKeyZ == sz) {
                return last;
            }
            if (sx != chunkX || sz != chunkZ) {
                chunk = region.ga2$chunk(sx, sz);
                chunkX = sx;
                chunkZ = sz;
            }
            LevelChunkSection found = chunk.getSection(idx);
            boolean seen = false;
            // Sections are acquired once per placement: a section already in the list is not
            // locked again, so every lock taken here is matched by exactly one release in close.
            for (int i = 0; i < acquiredCount; i++) {
                if (acquired[i] == found) { seen = true; break; }
            }
            if (!seen) {
                found.acquire();
                // Doubles the list when full, so a vein crossing many sections still fits; 8
                // entries cover the usual case without growth.
                if (acquiredCount == acquired.length) {
                    acquired = Arrays.copyOf(acquired, acquiredCount * 2);
                }
                acquired[acquiredCount++] = found;
            }
            last = found;
            lastKeyX = sx;
            lastKeyY = sy;
            lastKeyZ = sz;
            return found;
        }

        BlockState state(int x, int y, int z) {
            LevelChunkSection found = section(x, y, z);
            // Positions outside the region's sections read as air, so neighbour checks at the
            // build limits count as exposed to air.
            return found == null ? Blocks.AIR.defaultBlockState()
                    : StateReads.get(found, x & 15, y & 15, z & 15);
        }

        void close() {
            // Releases every section taken in section(); doPlace calls this from a finally block
            // so locks are released even when placement throws.
            for (int i = 0; i < acquiredCount; i++) {
                acquired[i].release();
                acquired[i] = null;
            }
            acquiredCount = 0;
            region = null;
            chunk = null;
            last = null;
        }
    }

    public static boolean place(FeaturePlaceContext<?> context, Ga2Region region) {
        return place(context.random(), context.origin(), (OreConfiguration) (Object) context.config(), region);
    }

    public static boolean place(RandomSource random, BlockPos origin, OreConfiguration config, Ga2Region region) {
        float angle = random.nextFloat() * (float) Math.PI;
        float radius = (float) config.size / 8.0F;
        // With size 8 this is ceil((0.5 * 2 + 1) / 2) = 1, so the cube spans ceil(radius) + 1
        // blocks each way horizontally.
        int spread = Mth.ceil(((float) config.size / 16.0F * 2.0F + 1.0F) / 2.0F);
        double d0 = (double) origin.getX() + Math.sin((double) angle) * (double) radius;
        double d1 = (double) origin.getX() - Math.sin((double) angle) * (double) radius;
        double d2 = (double) origin.getZ() + Math.cos((double) angle) * (double) radius;
        double d3 = (double) origin.getZ() - Math.cos((double) angle) * (double) radius;
        // The two vein end heights are origin y plus -2, -1 or 0, so the vertical extent of the
        // cube needs only 2 + spread below origin.
        double d4 = (double) (origin.getY() + random.nextInt(3) - 2);
        double d5 = (double) (origin.getY() + random.nextInt(3) - 2);
        int minX = origin.getX() - Mth.ceil(radius) - spread;
        int minY = origin.getY() - 2 - spread;
        int minZ = origin.getZ() - Mth.ceil(radius) - spread;
        // Width is counted from minX and loops run through minX + width inclusive, so width + 1
        // columns are covered; with size 8, radius 1 and spread 1, that gives width 4 and 5
        // columns.
        int width = 2 * (Mth.ceil(radius) + spread);
        int height = 2 * (2 + spread);
        // Skip early when the known ocean-floor maxima of all covered chunks lie below the cube
        RegionReads reads = region.ga2$reads();
        if (reads != null) {
            int highest = Integer.MIN_VALUE;
            boolean known = true;
            // If any covered chunk has no recorded ocean-floor maximum, the early skip is
            // abandoned and the surface-height scan below decides.
            for (int qx = minX >> 4; known && qx <= (minX + width) >> 4; qx++) {
                for (int qz = minZ >> 4; qz <= (minZ + width) >> 4; qz++) {
                    int floorY = reads.oceanFloorMax(qx, qz);
                    if (floorY == Integer.MIN_VALUE) { known = false; break; }
                    highest = Math.max(highest, floorY);
                }
            }
            // Returns false with no random draws beyond the two y offsets; in that case the later
            // sphere draws never happen.
            if (known && minY > highest) {
                FeatureStats.fast(OreFeature.class);
                return false;
            }
        }
        // Place only if some column's surface height reaches the bottom of the cube
        Cells cells = CELLS.get();
        SectionCursor cursor = cells.ownCursor.reset(region);
        boolean gate = false;
        for (int qx = minX; !gate && qx <= minX + width; qx++) {
            for (int qz = minZ; qz <= minZ + width; qz++) {
                if (minY <= cursor.height(Heightmap.Types.OCEAN_FLOOR_WG, qx, qz)) {
                    gate = true;
                    break;
                }
            }
        }
        // The cursor is cleared before doPlace so it holds nothing during placement.
        cursor.clear();
        if (gate) {
            return doPlace(cells, region, random, config, d0, d1, d2, d3, d4, d5,
                    minX, minY, minZ, width, height);
        }
        FeatureStats.fast(OreFeature.class);
        return false;
    }

    private static boolean doPlace(Cells cells, Ga2Region region, RandomSource random, OreConfiguration config,
                                   double minX, double maxX, double minZ, double maxZ,
                                   double minY, double maxY, int x, int y, int z, int width, int height) {
        OreTargets targets = OreTargets.of(config);
        int placed = 0;
        int size = config.size;
        double[] spheres = cells.spheres;
        // The table only grows; entries past size * 4 are stale and are never read, because every
        // loop stops at size.
        if (spheres.length < size * 4) {
            spheres = cells.spheres = new double[size * 4];
        }
        // Sphere centres and radii along the vein, computed as vanilla does
        for (int i = 0; i < size; i++) {
            float t = (float) i / (float) size;
            double sx = Mth.lerp(t, minX, maxX);
            double sy = Mth.lerp(t, minY, maxY);
            double sz = Mth.lerp(t, minZ, maxZ);
            // One random draw per sphere in index order, in the same order as vanilla, so the
            // block pattern stays the same for a given seed.
            double radiusScale = random.nextDouble() * size / 16.0;
            double radius = ((Mth.sin((float) Math.PI * t) + 1.0F) * radiusScale + 1.0) / 2.0;
            spheres[i * 4] = sx;
            spheres[i * 4 + 1] = sy;
            spheres[i * 4 + 2] = sz;
            spheres[i * 4 + 3] = radius;
        }
        // Spheres whose bounding box lies fully inside the write radius with an empty target list
        // can place nothing, so no section is touched.
        if (config.targetStates.isEmpty() && inWriteRadius(region, spheres, size)) {
            FeatureStats.fast(OreFeature.class);
            return false;
        }
        // Drop spheres contained in another one; only the next `reach` spheres are compared
        int reach = (int) (0.27 * size) + 2;
        for (int i = 0; i < size - 1; i++) {
            if (spheres[i * 4 + 3] <= 0.0) continue;
            int end = Math.min(size, i + reach + 1);
            for (int j = i + 1; j < end; j++) {
                if (spheres[j * 4 + 3] <= 0.0) continue;
                double dx = spheres[i * 4] - spheres[j * 4];
                double dy = spheres[i * 4 + 1] - spheres[j * 4 + 1];
                double dz = spheres[i * 4 + 2] - spheres[j * 4 + 2];
                double dr = spheres[i * 4 + 3] - spheres[j * 4 + 3];
                // Sphere j lies inside sphere i when the radius difference exceeds the centre
                // distance; the smaller one is marked -1 and skipped from then on.
                if (dr * dr > dx * dx + dy * dy + dz * dz) {
                    if (dr > 0.0) spheres[j * 4 + 3] = -1.0;
                    else spheres[i * 4 + 3] = -1.0;
                }
            }
        }
        BlockPos.MutableBlockPos mutable = cells.ownMutable;
        Sections sections = cells.ownSections.start(region);
        cells.start(region, random, config, targets, sections, mutable);
        double[] ysq = cells.ysq;
        double[] zsq = cells.zsq;
        int buildMin = region.ga2$minY(), buildMax = region.ga2$maxY();
        // Cubes whose spheres fit 64 z rows track visited cells with one word per (x, y)
        // column; otherwise a bitmap over the whole cube is used
        boolean byRows = fitsRows(width, height, x, y, z, spheres, size);
        long[] rows = byRows ? rows(width * height) : null;
        long[] visited = byRows ? null : visited(width, height, x, y, z, spheres, size);
        int layer = width * height;
        try {
            for (int sphere = 0; sphere < size; sphere++) {
                double radius = spheres[sphere * 4 + 3];
                if (radius < 0.0) continue;
                double cx = spheres[sphere * 4], cy = spheres[sphere * 4 + 1], cz = spheres[sphere * 4 + 2];
                // Boxes are clamped below to the cube origin, so row and bit indices are never
                // negative; the upper bounds are not clamped, so fitsRows and visited size the
                // storage from the same bounds.
                int x0 = Math.max(Mth.floor(cx - radius), x);
                int y0 = Math.max(Mth.floor(cy - radius), y);
                int z0 = Math.max(Mth.floor(cz - radius), z);
                int x1 = Math.max(Mth.floor(cx + radius), x0);
                int y1 = Math.max(Mth.floor(cy + radius), y0);
                int z1 = Math.max(Mth.floor(cz + radius), z0);
                // The scratch arrays grow to hold the widest sphere seen on this thread and are
                // never shrunk.
                if (y1 - y0 >= ysq.length) ysq = cells.ysq = new double[y1 - y0 + 1];
                if (z1 - z0 >= zsq.length) zsq = cells.zsq = new double[z1 - z0 + 1];
                // Per-sphere squared y and z terms, so only the x term is computed per column
                for (int by = y0; by <= y1; by++) {
                    double dy = ((double) by + 0.5 - cy) / radius;
                    ysq[by - y0] = dy * dy;
                }
                for (int bz = z0; bz <= z1; bz++) {
                    double dz = ((double) bz + 0.5 - cz) / radius;
                    zsq[bz - z0] = dz * dz;
                }
                // Index of the smallest z term: any in-sphere z run of a column contains it
                int nz = z1 - z0 + 1;
                int zMin = 0;
                for (int kz = 1; kz < nz; kz++) {
                    if (zsq[kz] < zsq[zMin]) zMin = kz;
                }
                // Bits covering this sphere's whole z range in a row word
                long box = byRows ? span(z0 - z, nz) : 0;
                for (int bx = x0; bx <= x1; bx++) {
                    double dx = ((double) bx + 0.5 - cx) / radius;
                    double sqX = dx * dx;
                    if (!(sqX < 1.0)) continue;
                    // The run bounds of the previous y seed the search for the next one
                    int plo = zMin, phi = zMin;
                    for (int by = y0; by <= y1; by++) {
                        double sqXY = sqX + ysq[by - y0];
                        if (!(sqXY < 1.0)) continue;
                        // Rows outside the region's build height are skipped before they are
                        // marked visited.
                        if (by < buildMin || by >= buildMax) continue;
                        int row = bx - x + (by - y) * width;
                        // When every z bit this sphere could touch in the row is already set,
                        // nothing new can be visited, so the run search is skipped.
                        if (byRows && (rows[row] & box) == box) continue;
                        // If even the smallest z term leaves the cell outside the sphere, the row
                        // has no run at this y.
                        if (!(sqXY + zsq[zMin] < 1.0)) continue;
                        int lo = plo;
                        while (lo > 0 && sqXY + zsq[lo - 1] < 1.0) lo--;
                        while (lo < zMin && !(sqXY + zsq[lo] < 1.0)) lo++;
                        int hi = phi;
                        while (hi < nz - 1 && sqXY + zsq[hi + 1] < 1.0) hi++;
                        while (hi > zMin && !(sqXY + zsq[hi] < 1.0)) hi--;
                        plo = lo;
                        phi = hi;
                        if (byRows) {
                            long run = span(z0 + lo - z, hi - lo + 1);
                            // Only bits not set before are visited, so a cell shared by
                            // overlapping spheres is tested and written at most once, as with
                            // vanilla's visited set.
                            long fresh = run & ~rows[row];
                            rows[row] |= run;
                            while (fresh != 0) {
                                int dz = Long.numberOfTrailingZeros(fresh);
                                fresh &= fresh - 1;
                                cells.visit(bx, by, z + dz);
                            }
                        } else {
                            for (int bz = z0 + lo; bz <= z0 + hi; bz++) {
                                // The bit index packs x, y and z offsets into one integer;
                                // visited() sizes the array to the largest index any remaining
                                // sphere can reach.
                                int bit = row + (bz - z) * layer;
                                if ((visited[bit >>> 6] & (1L << bit)) == 0L) {
                                    visited[bit >>> 6] |= 1L << bit;
                                    cells.visit(bx, by, bz);
                                }
                            }
                        }
                    }
                }
            }
        } finally { sections.close(); }
        placed = cells.placed;
        cells.end();
        FeatureStats.fast(OreFeature.class);
        return placed > 0;
    }

    /**
     * True when all four corner chunks of the spheres' horizontal bounding box are within
     * the region's write radius.
     */
    private static boolean inWriteRadius(Ga2Region region, double[] spheres, int size) {
        int loX = Integer.MAX_VALUE, hiX = Integer.MIN_VALUE;
        int loZ = Integer.MAX_VALUE, hiZ = Integer.MIN_VALUE;
        for (int sphere = 0; sphere < size; sphere++) {
            // The absolute value keeps discarded spheres (radius -1) inside the bounds rather than
            // shrinking them; at this point no spheres have been discarded yet.
            double r = Math.abs(spheres[sphere * 4 + 3]);
            loX = Math.min(loX, Mth.floor(spheres[sphere * 4] - r));
            hiX = Math.max(hiX, Mth.floor(spheres[sphere * 4] + r));
            loZ = Math.min(loZ, Mth.floor(spheres[sphere * 4 + 2] - r));
            hiZ = Math.max(hiZ, Mth.floor(spheres[sphere * 4 + 2] + r));
        }
        return region.ga2$inWriteRadius(loX >> 4, loZ >> 4) && region.ga2$inWriteRadius(hiX >> 4, hiZ >> 4)
                && region.ga2$inWriteRadius(loX >> 4, hiZ >> 4) && region.ga2$inWriteRadius(hiX >> 4, loZ >> 4);
    }

    /** {@code len} low bits shifted left by {@code from}. */
    private static long span(int from, int len) {
        // Shifting by 64 would wrap to a shift of 0, so a full-width run is special-cased as all
        // ones.
        return ((len >= 64 ? -1L : (1L << len) - 1) << from);
    }

    /**
     * True when every remaining sphere's box stays within the cube's x and y extent and
     * within 64 z rows, so each column's z range fits one row word.
     */
    private static boolean fitsRows(int width, int height, int x, int y, int z, double[] spheres, int size) {
        for (int sphere = 0; sphere < size; sphere++) {
            double radius = spheres[sphere * 4 + 3];
            if (radius < 0.0) continue;
            int x1 = Math.max(Mth.floor(spheres[sphere * 4] + radius),
                    Math.max(Mth.floor(spheres[sphere * 4] - radius), x));
            int y1 = Math.max(Mth.floor(spheres[sphere * 4 + 1] + radius),
                    Math.max(Mth.floor(spheres[sphere * 4 + 1] - radius), y));
            int z1 = Math.max(Mth.floor(spheres[sphere * 4 + 2] + radius),
                    Math.max(Mth.floor(spheres[sphere * 4 + 2] - radius), z));
            // A result of false sends doPlace to the bitmap; the x and y checks keep row indices
            // below width * height.
            if (x1 - x >= width || y1 - y >= height || z1 - z >= 64) return false;
        }
        return true;
    }

    /** Per-thread row words, one per (x, y) column of the cube. */
    private static final ThreadLocal<long[]> ROWS = ThreadLocal.withInitial(() -> new long[512]);

    /** Returns the row words with the first {@code n} entries zeroed, growing the array if needed. */
    private static long[] rows(int n) {
        long[] rows = ROWS.get();
        if (rows.length < n) {
            // A new array from the JVM is already zeroed, so only the reused array is cleared.
            rows = new long[Math.max(n, rows.length * 2)];
            ROWS.set(rows);
        } else {
            Arrays.fill(rows, 0, n, 0L);
        }
        return rows;
    }

    private static final ThreadLocal<Cells> CELLS = ThreadLocal.withInitial(Cells::new);

    /**
     * Per-thread placement scratch and the state of the placement in progress; the
     * references are cleared on {@code end}.
     */
    private static final class Cells {
        final Sections ownSections = new Sections();
        final BlockPos.MutableBlockPos ownMutable = new BlockPos.MutableBlockPos();
        final SectionCursor ownCursor = new SectionCursor();
        // Sphere table, four doubles per sphere, grown as needed
        double[] spheres = new double[256];
        // Per-sphere squared y and z terms, grown as needed
        double[] ysq = new double[16];
        double[] zsq = new double[16];
        Ga2Region region;
        RandomSource random;
        OreConfiguration config;
        OreTargets targets;
        Sections sections;
        BlockPos.MutableBlockPos mutable;
        boolean upgrading;
        int upMin, upMax;
        float discard;
        BlockState lastState; // target mask memo for the last state seen
        int lastMask;
        int placed;

        void start(Ga2Region region, RandomSource random, OreConfiguration config, OreTargets targets,
                   Sections sections, BlockPos.MutableBlockPos mutable) {
            this.region = region;
            this.random = random;
            this.config = config;
            this.targets = targets;
            this.sections = sections;
            this.mutable = mutable;
            this.upgrading = region.ga2$upgrading();
            this.upMin = region.ga2$upgradeMinY();
            this.upMax = region.ga2$upgradeMaxY();
            this.discard = config.discardChanceOnAirExposure;
            this.lastState = null;
            this.lastMask = 0;
            this.placed = 0;
        }

        /** Clears the references held for the placement. */
        void end() {
            this.region = null;
            this.random = null;
            this.config = null;
            this.targets = null;
            this.sections = null;
            this.mutable = null;
            this.lastState = null;
        }

        // Places the first matching target at the position, if the position is writable
        // and passes the air-exposure discard check
        void visit(int bx, int by, int bz) {
            boolean canWrite;
            // Inside the write radius the upgrade y range is checked directly; outside it, the
            // region decides via ensureCanWrite with the shared mutable position.
            if (region.ga2$inWriteRadius(bx >> 4, bz >> 4)) {
                canWrite = !upgrading || (by >= upMin && by < upMax);
            } else {
                canWrite = region.ga2$ensureCanWrite(mutable.set(bx, by, bz));
            }
            if (!canWrite) return;
            LevelChunkSection section = sections.section(bx, by, bz);
            if (section == null) return;
            int lx = bx & 15, ly = by & 15, lz = bz & 15;
            BlockState state = StateReads.get(section, lx, ly, lz);
            if (targets != null) {
                int mask;
                // Cells in a vein often share one state, so the last state's mask is reused to
                // avoid a new lookup.
                if (state == lastState) {
                    mask = lastMask;
                } else {
                    mask = targets.mask(state);
                    lastState = state;
                    lastMask = mask;
                }
                // Target bits are tried in ascending order; the air check may draw random numbers
                // again for each target, so the number of draws depends on how many targets match.
                for (; mask != 0; mask &= mask - 1) {
                    int t = Integer.numberOfTrailingZeros(mask);
                    // The discard check runs per target; a failed check moves on to the next
                    // matching target rather than ending the visit.
                    if (shouldSkipAirCheck(random, discard) || !adjacentToAir(sections, bx, by, bz)) {
                        section.setBlockState(lx, ly, lz, targets.target(t).state, false);
                        placed++;
                        break;
                    }
                }
                return;
            }
            List<OreConfiguration.TargetBlockState> targetStates = config.targetStates;
            int n = targetStates.size();
            for (int i = 0; i < n; i++) {
                OreConfiguration.TargetBlockState target = targetStates.get(i);
                // The fallback tests rules in list order and may consume random draws per rule, in
                // vanilla's order.
                if (!target.target.test(state, random)) continue;
                if (shouldSkipAirCheck(random, discard) || !adjacentToAir(sections, bx, by, bz)) {
                    section.setBlockState(lx, ly, lz, target.state, false);
                    placed++;
                    break;
                }
            }
        }

    }

    /**
     * Returns the per-thread visited bitmap, sized for the highest cell index any remaining
     * sphere can reach and zeroed over that span.
     */
    private static long[] visited(int width, int height, int x, int y, int z, double[] spheres, int size) {
        long max = 0L;
        for (int sphere = 0; sphere < size; sphere++) {
            double radius = spheres[sphere * 4 + 3];
            if (radius < 0.0) continue;
            long bx = (long) Math.max(Mth.floor(spheres[sphere * 4] + radius),
                    Math.max(Mth.floor(spheres[sphere * 4] - radius), x)) - x;
            long by = (long) Math.max(Mth.floor(spheres[sphere * 4 + 1] + radius),
                    Math.max(Mth.floor(spheres[sphere * 4 + 1] - radius), y)) - y;
            long bz = (long) Math.max(Mth.floor(spheres[sphere * 4 + 2] + radius),
                    Math.max(Mth.floor(spheres[sphere * 4 + 2] - radius), z)) - z;
            max = Math.max(max, bx + by * width + bz * width * height);
        }
        // One more word than the highest index's word, so index max fits.
        int words = (int) (max >>> 6) + 1;
        long[] visited = VISITED.get();
        if (visited.length < words) {
            visited = new long[Math.max(words, visited.length * 2)];
            VISITED.set(visited);
        } else {
            Arrays.fill(visited, 0, words, 0L);
        }
        return visited;
    }

    /** True if any of the six neighbours is air. */
    private static boolean adjacentToAir(Sections s, int x, int y, int z) {
        return s.state(x, y - 1, z).isAir() || s.state(x, y + 1, z).isAir()
                || s.state(x, y, z - 1).isAir() || s.state(x, y, z + 1).isAir()
                || s.state(x - 1, y, z).isAir() || s.state(x + 1, y, z).isAir();
    }

    /**
     * Whether the air-exposure discard is skipped for this block; draws from the random
     * source only for chances strictly between 0 and 1.
     */
    private static boolean shouldSkipAirCheck(RandomSource random, float chance) {
        // Chances at or outside 0 and 1 return without drawing, so those configs keep the random
        // sequence unchanged.
        if (chance <= 0.0F) {
            return true;
        }
        if (chance >= 1.0F) {
            return false;
        }
        return random.nextFloat() >= chance;
    }

}
