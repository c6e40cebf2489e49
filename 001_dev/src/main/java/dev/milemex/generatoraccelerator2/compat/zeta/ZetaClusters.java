/*
 * Replaces a full per-chunk block loop for one stone cluster generator class with a walk bounded
 * by the cluster shape's radius. Zeta types are reached only through method handles in the nested
 * Handles holder, with their types erased to Object, so this class links without Zeta on the
 * compile path. generateChunkPart returns false whenever the caller must run its own loop. That
 * happens for another generator class, when the hook is off, or once linking has failed, which
 * sets the sticky broken flag. On sampled calls the walk is checked against a whole-chunk
 * reference loop before any hit is consumed.
 */
package dev.milemex.generatoraccelerator2.compat.zeta;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Random;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class ZetaClusters {
    private static final Logger LOGGER = Ga2Log.get("Compat");

    private static final HookTargets.Hook HOOK = HookTargets.hook("zeta.clusters");

    /**
     * Counts bounded walks that got as far as computing their bounds, including those that then
     * find the box outside the chunk.
     */
    public static final LongAdder PARTS = new LongAdder();
    /**
     * Counts walks whose clamped box is empty, so no block is asked about.
     */
    public static final LongAdder OUT_OF_REACH = new LongAdder();
    /**
     * Running total of positions that passed the ellipsoid prefilter and were handed to the
     * placement predicates.
     */
    public static final LongAdder ASKED = new LongAdder();

    private static final VerifyCounter VERIFY = new VerifyCounter("zetaClusters");

    /**
     * Set once a linkage error is seen. After that every call returns false at once, without
     * touching Handles again.
     */
    private static volatile boolean broken;

    private ZetaClusters() {
    }

    /**
     * Holder whose static initializer runs on the first read of Handles.STONE. A failed
     * initializer shows up there as ExceptionInInitializerError, and every later access throws
     * NoClassDefFoundError, which is why the caller catches both.
     */
    private static final class Handles {
        static final Class<?> STONE;
        static final MethodHandle SHAPE_PROVIDER;
        static final MethodHandle AROUND;
        static final MethodHandle CREATE_CONTEXT;
        static final MethodHandle LOWER;
        static final MethodHandle UPPER;
        static final MethodHandle SRC;
        static final MethodHandle RADIUS;
        static final MethodHandle IS_INSIDE;
        static final MethodHandle CAN_PLACE;
        static final MethodHandle CONSUME;

        static {
            try {
                ClassLoader loader = ZetaClusters.class.getClassLoader();
                // The false flag loads the classes without running their static initializers.
                Class<?> based = Class.forName(ZetaMixins.CLUSTER_BASED, false, loader);
                Class<?> shape = Class.forName(ZetaMixins.SHAPE, false, loader);
                Class<?> provider = Class.forName(ZetaMixins.PROVIDER, false, loader);
                Class<?> context = Class.forName(ZetaMixins.CONTEXT, false, loader);

                STONE = Class.forName(ZetaMixins.QUARK_STONE, false, loader);
                // Loaded (not initialized) up front so a missing context class fails here, not mid-chunk.
                Class.forName(ZetaMixins.QUARK_STONE_CONTEXT, false, loader);

                // A public lookup finds only public members, so a missing or non-public member
                // throws here and fails the whole holder.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                // Each handle is adapted with asType so Zeta parameter and return types become
                // Object. Call sites must then cast exactly to these erased types for invokeExact
                // to match.
                MethodType object = MethodType.methodType(Object.class, Object.class);
                SHAPE_PROVIDER = lookup.findGetter(based, "shapeProvider", provider).asType(object);
                AROUND = lookup.findVirtual(provider, "around", MethodType.methodType(shape, BlockPos.class))
                        .asType(MethodType.methodType(Object.class, Object.class, BlockPos.class));
                CREATE_CONTEXT = lookup.findVirtual(based, "createContext",
                                MethodType.methodType(context, BlockPos.class, ChunkGenerator.class, Random.class, BlockPos.class, WorldGenRegion.class))
                        .asType(MethodType.methodType(Object.class, Object.class, BlockPos.class, ChunkGenerator.class, Random.class, BlockPos.class, WorldGenRegion.class));
                LOWER = lookup.findVirtual(shape, "getLowerBound", MethodType.methodType(int.class))
                        .asType(MethodType.methodType(int.class, Object.class));
                UPPER = lookup.findVirtual(shape, "getUpperBound", MethodType.methodType(int.class))
                        .asType(MethodType.methodType(int.class, Object.class));
                SRC = lookup.findVirtual(shape, "src", MethodType.methodType(BlockPos.class))
                        .asType(MethodType.methodType(BlockPos.class, Object.class));
                RADIUS = lookup.findVirtual(shape, "radius", MethodType.methodType(Vec3.class))
                        .asType(MethodType.methodType(Vec3.class, Object.class));
                IS_INSIDE = lookup.findVirtual(shape, "isInside", MethodType.methodType(boolean.class, BlockPos.class))
                        .asType(MethodType.methodType(boolean.class, Object.class, BlockPos.class));
                CAN_PLACE = lookup.findVirtual(context, "canPlaceAt", MethodType.methodType(boolean.class, BlockPos.class))
                        .asType(MethodType.methodType(boolean.class, Object.class, BlockPos.class));
                CONSUME = lookup.findVirtual(context, "consume", MethodType.methodType(void.class, BlockPos.class))
                        .asType(MethodType.methodType(void.class, Object.class, BlockPos.class));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /** @return {@code false} when the generator is not Quark's stone cluster generator, the hook is off,
     *  or the Zeta classes are unreachable -> the caller must run its own loop */
    public static boolean generateChunkPart(Object self, BlockPos src, ChunkGenerator generator,
                                            Random random, BlockPos chunkCorner, WorldGenRegion world) {
        // Checked before Handles is touched, so a holder that already failed is not accessed
        // again.
        if (broken) {
            return false;
        }
        try {
            // An exact class comparison, so subclasses of the stone generator also fall back to
            // the caller's loop.
            if (self.getClass() != Handles.STONE || !HOOK.allowed()) {
                return false;
            }
            walk(self, src, generator, random, chunkCorner, world);
            return true;
        } catch (ExceptionInInitializerError | NoClassDefFoundError e) {
            broken = true;
            LOGGER.warn("Zeta cluster generator unreachable -> own loop", e);
            return false;
        } catch (Throwable t) {
            // Any other failure from the handles or the walk is rethrown rather than turned into a
            // fallback, so an error during generation is not hidden.
            throw Reflect.unchecked(t);
        }
    }

    /**
     * Walks only the part of the chunk that lies within the shape's radius of its centre, asking
     * the same predicates as the full chunk loop and consuming every hit.
     */
    private static void walk(Object self, BlockPos src, ChunkGenerator generator, Random random,
                             BlockPos chunkCorner, WorldGenRegion world) throws Throwable {
        // The shape comes from the generator's provider around src, and the context is built from
        // the same arguments the caller received.
        Object shape = (Object) Handles.AROUND.invokeExact((Object) Handles.SHAPE_PROVIDER.invokeExact(self), src);
        Object context = (Object) Handles.CREATE_CONTEXT.invokeExact(self, src, generator, random, chunkCorner, world);

        // Y runs from one above the world minimum up to, but not including, the smaller of the
        // world maximum and the shape's upper bound. For example, with world min -64 and a shape
        // lower bound of -80, minY becomes -63.
        int minY = Math.max(world.getMinY() + 1, (int) Handles.LOWER.invokeExact(shape));
        int maxY = Math.min(world.getMaxY(), (int) Handles.UPPER.invokeExact(shape));
        int chunkX = chunkCorner.getX();
        int chunkZ = chunkCorner.getZ();
        PARTS.increment();

        BlockPos center = (BlockPos) Handles.SRC.invokeExact(shape);
        Vec3 radius = (Vec3) Handles.RADIUS.invokeExact(shape);
        int sx = center.getX();
        int sy = center.getY();
        int sz = center.getZ();
        // Clamp the chunk's 0..15 columns to the shape's box centre ± radius.
        int reachX = (int) java.lang.Math.floor(java.lang.Math.abs(radius.x));
        int reachZ = (int) java.lang.Math.floor(java.lang.Math.abs(radius.z));
        int x0 = (int) java.lang.Math.max(0L, (long) sx - reachX - chunkX);
        int x1 = (int) java.lang.Math.min(15L, (long) sx + reachX - chunkX);
        int z0 = (int) java.lang.Math.max(0L, (long) sz - reachZ - chunkZ);
        int z1 = (int) java.lang.Math.min(15L, (long) sz + reachZ - chunkZ);

        // The reference result is computed before anything is consumed, so it sees the context in
        // the same state the walk does.
        boolean verify = VERIFY.sample();
        LongArrayList expected = verify ? zetaLoop(shape, context, chunkX, chunkZ, minY, maxY) : null;

        // Either the box misses the chunk's columns or the Y range is empty. A correct shortcut
        // then needs the reference loop to have found nothing.
        if (x0 > x1 || z0 > z1 || minY >= maxY) {
            OUT_OF_REACH.increment();
            if (verify) {
                VERIFY.result(expected.isEmpty(), "cluster part at " + center + " out of reach of chunk "
                        + (chunkX >> 4) + "," + (chunkZ >> 4), expected.size() + " blocks", "none");
            }
            return;
        }

        // When verifying, hits are collected first and consumed only after the comparison.
        LongArrayList got = verify ? new LongArrayList() : null;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(0, 0, 0);
        long asked = 0;
        for (int x = x0; x <= x1; x++) {
            int px = chunkX + x;
            // Offsets are scaled by the radius per axis, so the sum of squares is at most 1 only
            // inside the ellipsoid.
            double dx = (px - sx) / radius.x;
            for (int y = minY; y < maxY; y++) {
                double dy = (y - sy) / radius.y;
                for (int z = z0; z <= z1; z++) {
                    int pz = chunkZ + z;
                    double dz = (pz - sz) / radius.z;
                    // Example with radius (4,3,4): an offset of (2,1,2) gives 0.25 + 0.11 + 0.25 =
                    // 0.61 and is asked, while (4,0,1) gives 1.06 and is skipped. This is only a
                    // prefilter, and the two predicates still decide.
                    if (dx * dx + dy * dy + dz * dz > 1.0) {
                        continue;
                    }
                    mutable.set(px, y, pz);
                    asked++;
                    // canPlaceAt is asked before isInside, short-circuiting in the same order as
                    // the reference loop.
                    if ((boolean) Handles.CAN_PLACE.invokeExact(context, (BlockPos) mutable)
                            && (boolean) Handles.IS_INSIDE.invokeExact(shape, (BlockPos) mutable)) {
                        if (got != null) {
                            got.add(mutable.asLong());
                        } else {
                            Handles.CONSUME.invokeExact(context, (BlockPos) mutable);
                        }
                    }
                }
            }
        }
        ASKED.add(asked);
        if (got != null) {
            // LongArrayList equality compares order as well as content. Both loops run x, then y,
            // then z in ascending order, so the lists match when the same positions are found.
            VERIFY.result(expected.equals(got), "cluster part at " + center + " in chunk "
                    + (chunkX >> 4) + "," + (chunkZ >> 4), expected.size() + " blocks", got.size() + " blocks");
            // Hits are consumed in walk order after the comparison, whether or not it matched.
            for (int i = 0; i < got.size(); i++) {
                Handles.CONSUME.invokeExact(context, (BlockPos) mutable.set(got.getLong(i)));
            }
        }
    }

    /** The reference loop over the whole chunk, used to verify the bounded walk. */
    private static LongArrayList zetaLoop(Object shape, Object context, int chunkX, int chunkZ,
                                          int minY, int maxY) throws Throwable {
        // Covers all 16 by 16 columns across minY to maxY - 1 with no ellipsoid prefilter and
        // never consumes, so it only records what the predicates accept.
        LongArrayList out = new LongArrayList();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(0, 0, 0);
        for (int x = 0; x < 16; x++) {
            for (int y = minY; y < maxY; ++y) {
                for (int z = 0; z < 16; ++z) {
                    mutable.set(chunkX + x, y, chunkZ + z);
                    if ((boolean) Handles.CAN_PLACE.invokeExact(context, (BlockPos) mutable)
                            && (boolean) Handles.IS_INSIDE.invokeExact(shape, (BlockPos) mutable)) {
                        out.add(mutable.asLong());
                    }
                }
            }
        }
        return out;
    }
}
