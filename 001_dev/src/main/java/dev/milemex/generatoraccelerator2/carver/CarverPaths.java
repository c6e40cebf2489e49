/*
 * Re-derives and caches the rooms and tunnel steps that the cave, nether and canyon carvers would
 * produce. The cache is a two-generation concurrent map. kind screens a configured carver by exact
 * class checks. path runs the start-chunk check, looks in the live map, then the retired one, and
 * simulates only on a double miss. simulate re-seeds a random exactly as the start check does and
 * replays the carver's draws in a fixed order into CarverPath ops. Rotation, clear and the idle
 * trim all replace whole maps, and the first two reset the shared WEIGHT counter under the class
 * lock.
 */
package dev.milemex.generatoraccelerator2.carver;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.memory.IdleTrims;
import dev.milemex.generatoraccelerator2.memory.MemoryPressure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.util.valueproviders.TrapezoidFloat;
import net.minecraft.util.valueproviders.UniformFloat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.NetherWorldCarver;
import net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight;
import net.minecraft.world.level.levelgen.heightproviders.ConstantHeight;
import net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight;

/**
 * Caches carver paths keyed by seed, source chunk, carver index, carver and generation window.
 * A path is built by re-driving the cave or canyon carver's random draws and recording the
 * rooms and tunnel steps it would carve.
 */
public final class CarverPaths {
    private CarverPaths() {
    }

    /** Simulations performed (cache misses). */
    public static final LongAdder SIMULATED = new LongAdder();
    /** Paths served without simulation, including chunks that are not start chunks. */
    public static final LongAdder HITS = new LongAdder();

    /**
     * Exact float-provider classes that floats accepts; a provider of any other class makes kind
     * return UNSUPPORTED.
     */
    private static final Set<Class<?>> FLOATS = Set.of(
            ConstantFloat.class, UniformFloat.class, TrapezoidFloat.class);
    /**
     * Exact height-provider classes accepted for the configuration's y field.
     */
    private static final Set<Class<?>> HEIGHTS = Set.of(
            ConstantHeight.class, UniformHeight.class, BiasedToBottomHeight.class,
            VeryBiasedToBottomHeight.class, TrapezoidHeight.class);

    /**
     * Codes returned by kind; simulate runs canyon only for CANYON and runs cave for any other
     * code, with NETHER switching on the nether parameters.
     */
    static final int CAVE = 0, NETHER = 1, CANYON = 2, UNSUPPORTED = -1;

    // Exact class comparisons: subclasses of the supported carvers, configurations and providers
    // are refused.
    static int kind(ConfiguredWorldCarver<?> carver) {
        // Refuses when the carvers.replay hook is not allowed.
        if (!HookTargets.allowed("carvers.replay")) return UNSUPPORTED;
        Class<?> type = carver.worldCarver().getClass();
        Object config = carver.config();
        // Both carvers take a CaveCarverConfiguration and pass the same checks; only the returned
        // code differs.
        if (type == CaveWorldCarver.class || type == NetherWorldCarver.class) {
            if (config.getClass() != CaveCarverConfiguration.class) return UNSUPPORTED;
            CaveCarverConfiguration c = (CaveCarverConfiguration) config;
            // Debug mode is refused, and the y provider plus all four float providers must be of
            // the listed classes.
            if (!c.debugSettings.isDebugMode()
                    && HEIGHTS.contains(c.y.getClass())
                    && floats(c.yScale, c.horizontalRadiusMultiplier, c.verticalRadiusMultiplier, c.floorLevel)) {
                return type == CaveWorldCarver.class ? CAVE : NETHER;
            }
        } else if (type == CanyonWorldCarver.class) {
            if (config.getClass() != CanyonCarverConfiguration.class) return UNSUPPORTED;
            CanyonCarverConfiguration c = (CanyonCarverConfiguration) config;
            // Canyons check five float providers, three of them taken from the shape settings.
            if (!c.debugSettings.isDebugMode()
                    && HEIGHTS.contains(c.y.getClass())
                    && floats(c.yScale, c.verticalRotation, c.shape.distanceFactor, c.shape.thickness,
                    c.shape.horizontalRadiusFactor)) {
                return CANYON;
            }
        }
        return UNSUPPORTED;
    }

    /**
     * Matches on the exact runtime class through Set.contains. An empty argument list returns
     * true, and a null provider throws NullPointerException at getClass.
     */
    private static boolean floats(FloatProvider... providers) {
        for (FloatProvider p : providers) {
            if (!FLOATS.contains(p.getClass())) return false;
        }
        return true;
    }

    /**
     * The carver is compared by reference, so equal but distinct carver instances get separate
     * entries. minGenY and genDepth are part of the key because y sampling and the canyon width
     * array depend on the context.
     */
    private record Key(long seed, int sx, int sz, int index, ConfiguredWorldCarver<?> carver,
                       int minGenY, int genDepth) {
        @Override public boolean equals(Object o) {
            return o instanceof Key k && k.seed == seed && k.sx == sx && k.sz == sz
                    && k.index == index && k.carver == carver && k.minGenY == minGenY && k.genDepth == genDepth;
        }

        /**
         * Mixes every field into a long, using the identity hash to stay consistent with the
         * reference comparison in equals, then folds it to an int with Long.hashCode.
         */
        @Override public int hashCode() {
            long h = seed * 31 + sx;
            h = h * 1000003 + sz;
            h = h * 31 + index;
            h = h * 31 + System.identityHashCode(carver);
            h = h * 31 + minGenY;
            h = h * 31 + genDepth;
            return Long.hashCode(h);
        }
    }

    /** Entries per cache generation. */
    static int capacity() {
        // Read on every insert, so a changed setting takes effect at the next insertion.
        return CarverConfig.pathCacheEntries();
    }

    // Two-generation map: an entry found in the retired generation is copied back into the live
    // one on reuse. Reads take no lock.
    private static volatile ConcurrentHashMap<Key, CarverPath> current = new ConcurrentHashMap<>();
    /**
     * Holds the generation retired by the last rotation; it is read only on a miss in current and
     * is never written to.
     */
    private static volatile ConcurrentHashMap<Key, CarverPath> previous = new ConcurrentHashMap<>();

    /** The carver's path from source chunk {@code (sx, sz)}; {@link CarverPath#NONE} when it does not start there. */
    static CarverPath path(long seed, int sx, int sz, int index, ConfiguredWorldCarver<?> carver,
                           int kind, WorldGenerationContext context, FastLegacyRandom start) {
        // Overwrites the caller's random. Non-start chunks return before any map access and are
        // counted as hits.
        start.setLargeFeatureSeed(seed + index, sx, sz);
        if (!carver.isStartChunk(start)) {
            HITS.increment();
            return CarverPath.NONE;
        }
        Key key = new Key(seed, sx, sz, index, carver, context.getMinGenY(), context.getGenDepth());
        // Snapshot of the live map, so the rotation check below can tell whether another thread
        // has already rotated it.
        ConcurrentHashMap<Key, CarverPath> cur = current;
        CarverPath path = cur.get(key);
        if (path != null) {
            HITS.increment();
            return path;
        }
        // A hit here is promoted by the put below, so the key may sit in both generations until
        // the next rotation.
        path = previous.get(key);
        if (path == null) {
            path = simulate(seed, sx, sz, index, carver, kind, context);
            SIMULATED.increment();
        } else {
            HITS.increment();
        }
        // Under high memory pressure the bounds shrink 8x.
        int shift = MemoryPressure.high() ? 3 : 0;
        // Only a newly inserted entry adds weight or may start a rotation.
        if (cur.put(key, path) == null && (cur.size() > capacity() >> shift
                || WEIGHT.addAndGet(weight(path)) > MAX_STEPS >> shift)) {
            synchronized (CarverPaths.class) {
                // Only the thread that still sees its snapshot as current rotates; racing threads
                // find a newer map and skip. The old retired generation is discarded.
                if (current == cur) {
                    previous = cur;
                    current = new ConcurrentHashMap<>();
                    WEIGHT.set(0);
                }
            }
        }
        return path;
    }

    /** Drops both generations. */
    public static void clear() {
        // Takes the rotation lock so a concurrent rotation cannot reinstall an old map after the
        // reset.
        synchronized (CarverPaths.class) {
            current = new ConcurrentHashMap<>();
            previous = new ConcurrentHashMap<>();
            WEIGHT.set(0);
        }
    }

    // Drops the retired generation when the trim registry reports memory pressure.
    private static final IdleTrims.Trimmable TRIM =
            (now, pressure) -> {
                // Ignores the timestamp, keeps the live generation and replaces only the retired
                // map, without taking the lock.
                if (pressure) previous = new ConcurrentHashMap<>();
            };

    static {
        // Registration happens once, when the class is initialized.
        IdleTrims.register(TRIM);
    }

    /**
     * Bound on the summed weight of the paths added to the live generation; count alone ignores
     * how many tunnel steps each path retains.
     */
    static final long MAX_STEPS = 262_144L;
    /**
     * Summed weight of the paths inserted into the live generation since the last rotation or
     * clear; the trim does not reset it.
     */
    private static final AtomicLong WEIGHT = new AtomicLong();

    /**
     * Counts one for the path plus each op's weight. Example: a Room and an unbranched Tunnel with
     * n of 10 give 1 + 1 + 11 = 13.
     */
    private static long weight(CarverPath plan) {
        long w = 1;
        for (CarverPath.Op op : plan.ops) w += weight(op);
        return w;
    }

    /**
     * A tunnel counts itself, its n and, recursively, each branch; any other op counts one.
     */
    private static long weight(CarverPath.Op op) {
        if (op instanceof CarverPath.Tunnel t) {
            return 1 + t.n + (t.branchA != null ? weight(t.branchA) : 0)
                    + (t.branchB != null ? weight(t.branchB) : 0);
        }
        return 1;
    }

    /** Entry count across both generations. */
    public static int size() {
        // A key promoted from previous is counted once in each map.
        return current.size() + previous.size();
    }

    // ---- vanilla re-derivation ----

    static CarverPath simulate(long seed, int sx, int sz, int index, ConfiguredWorldCarver<?> carver,
                               int kind, WorldGenerationContext context) {
        // Uses a fresh random seeded like the one in path, so the start check gives the same
        // answer and leaves the stream at the same position.
        FastLegacyRandom random = new FastLegacyRandom(0);
        random.setLargeFeatureSeed(seed + index, sx, sz);
        // The start-chunk check consumes a draw that the carve below follows on from.
        if (!carver.isStartChunk(random)) return CarverPath.NONE;
        List<CarverPath.Op> ops = new ArrayList<>();
        ChunkPos source = new ChunkPos(sx, sz);
        // The casts rely on kind having been computed for this same carver.
        if (kind == CANYON) {
            canyon(context, (CanyonCarverConfiguration) carver.config(), random, source, ops);
        } else {
            cave(context, (CaveCarverConfiguration) carver.config(), random, source, kind == NETHER, ops);
        }
        return CarverPath.of(ops);
    }

    /**
     * Bound of the innermost draw in the cave attempt count.
     */
    private static int caveBound(boolean nether) {
        return nether ? 10 : 15;
    }

    private static float thickness(RandomSource random, boolean nether) {
        // Nether thickness is doubled and skips the rare enlargement; both branches draw from the
        // same random, so their draw counts differ.
        if (nether) return (random.nextFloat() * 2.0F + random.nextFloat()) * 2.0F;
        float value = random.nextFloat() * 2.0F + random.nextFloat();
        // One time in ten the value is multiplied by a factor in [1, 4).
        if (random.nextInt(10) == 0) value *= random.nextFloat() * random.nextFloat() * 3.0F + 1.0F;
        return value;
    }

    private static void cave(WorldGenerationContext ctx, CaveCarverConfiguration config, FastLegacyRandom random,
                             ChunkPos chunkPos, boolean nether, List<CarverPath.Op> ops) {
        int base = SectionPos.sectionToBlockCoord(7); // 112
        // Three nested draws skew the count toward small values and can give zero, in which case
        // no ops are added. Example: inner 2, then nextInt(3) gives 1, then nextInt(2) gives 0 or
        // 1.
        int count = random.nextInt(random.nextInt(random.nextInt(caveBound(nether)) + 1) + 1);
        for (int attempt = 0; attempt < count; attempt++) {
            // The draw order x, y, z, horizontal, vertical, floor must match the carver's order
            // exactly, or every later value drifts.
            double x = chunkPos.getBlockX(random.nextInt(16));
            double y = config.y.sample(random, ctx);
            double z = chunkPos.getBlockZ(random.nextInt(16));
            double hScale = config.horizontalRadiusMultiplier.sample(random);
            double vScale = config.verticalRadiusMultiplier.sample(random);
            double floor = config.floorLevel.sample(random);
            // One skip evaluator per attempt, shared by the entry room and every tunnel it carves.
            CarverPath.Skip skip = new CarverPath.Skip(floor);

            int tunnels = 1;
            // One attempt in four carves an entry room and adds 0 to 3 extra tunnels.
            if (random.nextInt(4) == 0) {
                double roomYScale = config.yScale.sample(random);
                float roomScale = 1.0F + random.nextFloat() * 6.0F;
                // The sine of pi/2 is 1, so the horizontal radius is 1.5 plus roomScale, within
                // [2.5, 8.5).
                double roomRadiusH = 1.5 + Mth.sin((float) (Math.PI / 2)) * roomScale;
                double roomRadiusV = roomRadiusH * roomYScale;
                ops.add(new CarverPath.Room(x + 1.0, y, z, roomRadiusH, roomRadiusV, skip));
                tunnels += random.nextInt(4);
            }

            for (int t = 0; t < tunnels; t++) {
                float yaw = random.nextFloat() * ((float) Math.PI * 2F);
                float pitch = (random.nextFloat() - 0.5F) / 4.0F;
                float thick = thickness(random, nether);
                // With base 112, end lies in 85 to 112.
                int end = base - random.nextInt(base / 4);
                // Each tunnel draws from its own random seeded by one long, so the attempt's
                // stream advances by only that draw. The nether vertical scale is 5.0.
                ops.add(tunnel(random.nextLong(), x, y, z, hScale, vScale, thick, yaw, pitch, 0, end,
                        nether ? 5.0 : 1.0, skip));
            }
        }
    }

    /** Simulates one cave tunnel and its branches; ends in a {@linkplain CarverPath.Tunnel#freeze() frozen} tunnel. */
    private static CarverPath.Tunnel tunnel(long seed, double x, double y, double z, double hScale, double vScale,
                                            float thickness, float yaw, float pitch, int start, int end,
                                            double yScale, CarverPath.Skip skip) {
        CarverPath.Tunnel tunnel = new CarverPath.Tunnel(end, thickness, skip);
        FastLegacyRandom rng = new FastLegacyRandom(seed);
        // Branch step lies in [end/4, end/4 + end/2), for example 28 to 83 when end is 112. A
        // branch keeps the parent's end, so its own branch step may fall before its start and
        // never be reached.
        int branchStep = rng.nextInt(end / 2) + end / 4;
        // One tunnel in six damps pitch more slowly (0.92 rather than 0.7), giving flatter
        // tunnels.
        boolean flat = rng.nextInt(6) == 0;
        float yawVel = 0.0F;
        float pitchVel = 0.0F;
        for (int step = start; step < end; step++) {
            // The radius peaks at the middle step, where the sine reaches 1.
            double radius = 1.5 + Mth.sin(Mth.PI * step / end) * thickness;
            double vRadius = radius * yScale;
            float cosPitch = Mth.cos(pitch);
            x += Mth.cos(yaw) * cosPitch;
            y += Mth.sin(pitch);
            z += Mth.sin(yaw) * cosPitch;
            pitch *= flat ? 0.92F : 0.7F;
            pitch += pitchVel * 0.1F;
            yaw += yawVel * 0.1F;
            pitchVel *= 0.9F;
            yawVel *= 0.75F;
            // These six float draws happen on every step, whether or not the step is recorded.
            pitchVel += (rng.nextFloat() - rng.nextFloat()) * rng.nextFloat() * 2.0F;
            yawVel += (rng.nextFloat() - rng.nextFloat()) * rng.nextFloat() * 4.0F;
            // Branch thickness is drawn in [0.5, 1.0), so a branch never passes this test and
            // never branches again.
            if (step == branchStep && thickness > 1.0F) {
                long seedA = rng.nextLong();
                CarverPath.Tunnel left = tunnel(seedA, x, y, z, hScale, vScale, rng.nextFloat() * 0.5F + 0.5F,
                        yaw - (float) (Math.PI / 2), pitch / 3.0F, step, end, 1.0, skip);
                long seedB = rng.nextLong();
                CarverPath.Tunnel right = tunnel(seedB, x, y, z, hScale, vScale, rng.nextFloat() * 0.5F + 0.5F,
                        yaw + (float) (Math.PI / 2), pitch / 3.0F, step, end, 1.0, skip);
                tunnel.branch(left, right);
                tunnel.freeze();
                return tunnel; // the tunnel ends where it branches
            }
            // Three steps in four are recorded, with the radii scaled by the attempt's
            // multipliers; skipped steps still move the position.
            if (rng.nextInt(4) != 0) {
                tunnel.step(step, x, y, z, radius * hScale, vRadius * vScale);
            }
        }
        tunnel.freeze();
        return tunnel;
    }

    private static void canyon(WorldGenerationContext ctx, CanyonCarverConfiguration config, FastLegacyRandom random,
                               ChunkPos chunkPos, List<CarverPath.Op> ops) {
        // Base length that the distance factor scales.
        int height = 112;
        double startX = chunkPos.getBlockX(random.nextInt(16));
        int startY = config.y.sample(random, ctx);
        double startZ = chunkPos.getBlockZ(random.nextInt(16));
        float startYaw = random.nextFloat() * ((float) Math.PI * 2F);
        float startPitch = config.verticalRotation.sample(random);
        double yScaleSample = config.yScale.sample(random);
        float thicknessSample = config.shape.thickness.sample(random);
        // Truncated toward zero: a factor of 0.75 gives 84. An end of zero leaves the tunnel with
        // no steps.
        int end = (int) ((float) height * config.shape.distanceFactor.sample(random));
        // The last draw from the start-chunk random; every later canyon draw comes from the random
        // seeded with this value.
        long seed = random.nextLong();

        double x = startX;
        double y = startY;
        double z = startZ;
        float thickness = thicknessSample;
        float yaw = startYaw;
        float pitch = startPitch;
        double yScale = yScaleSample;

        FastLegacyRandom randomsource = new FastLegacyRandom(seed);
        // Width factors are drawn before any step, so genDepth changes how many draws precede the
        // walk.
        float[] widths = widthFactors(ctx, config, randomsource);
        // Canyons build their skip evaluator from the width array instead of a floor level.
        CarverPath.Tunnel tunnel = new CarverPath.Tunnel(end, thickness, new CarverPath.Skip(widths));

        float yawVel = 0.0F;
        float pitchVel = 0.0F;
        for (int step = 0; step < end; step++) {
            double radius = 1.5 + (double) (Mth.sin((float) step * (float) Math.PI / (float) end) * thickness);
            double vRadius = radius * yScale;
            // The horizontal factor and the vertical jitter are drawn before the velocity draws,
            // matching the carver's order.
            radius *= config.shape.horizontalRadiusFactor.sample(randomsource);
            vRadius = updateVerticalRadius(config, randomsource, vRadius, (float) end, (float) step);

            float cosPitch = Mth.cos(pitch);
            float sinPitch = Mth.sin(pitch);
            x += Mth.cos(yaw) * cosPitch;
            y += sinPitch;
            z += Mth.sin(yaw) * cosPitch;
            pitch *= 0.7F;
            // Canyon steering uses 0.05 where caves use 0.1, together with faster velocity
            // damping.
            pitch += pitchVel * 0.05F;
            yaw += yawVel * 0.05F;
            pitchVel *= 0.8F;
            yawVel *= 0.5F;
            pitchVel += (randomsource.nextFloat() - randomsource.nextFloat()) * randomsource.nextFloat() * 2.0F;
            yawVel += (randomsource.nextFloat() - randomsource.nextFloat()) * randomsource.nextFloat() * 4.0F;

            if (randomsource.nextInt(4) != 0) {
                tunnel.step(step, x, y, z, radius, vRadius);
            }
        }
        tunnel.freeze();
        ops.add(tunnel);
    }

    private static float[] widthFactors(WorldGenerationContext ctx, CanyonCarverConfiguration config,
                                        FastLegacyRandom random) {
        int depth = ctx.getGenDepth();
        float[] factors = new float[depth];
        float factor = 1.0F;
        for (int index = 0; index < depth; index++) {
            // Index 0 always resets the factor without drawing nextInt; after that, a reset
            // happens with chance 1 in widthSmoothness.
            if (index == 0 || random.nextInt(config.shape.widthSmoothness) == 0) {
                factor = 1.0F + random.nextFloat() * random.nextFloat();
            }
            // The factor lies in [1, 2), so each stored value lies in [1, 4).
            factors[index] = factor * factor;
        }
        return factors;
    }

    private static double updateVerticalRadius(CanyonCarverConfiguration config, FastLegacyRandom random, double radius, float end, float step) {
        // blend is 1 at the midpoint and 0 at both ends, for example 0.5 at step/end 0.25. The
        // result is scaled by a random multiplier between 0.75 and 1.0.
        float blend = 1.0F - Mth.abs(0.5F - step / end) * 2.0F;
        float factor = config.shape.verticalRadiusDefaultFactor + config.shape.verticalRadiusCenterFactor * blend;
        return (double) factor * radius * (double) Mth.randomBetween(random, 0.75F, 1.0F);
    }

}
