/*
 * Builds the OpenCL source ClEmitter makes from a small noise router and compiles it on the first
 * fp64 device. It runs the source's three kernels over one chunk's cell corners and checks that
 * every corner value is bit-identical to the CPU column program compiled from the same ProgramSet.
 * The router's noise is made of Mixed* subclasses of the game's noise classes, which expose the
 * internals the emitter reads through the accessor interfaces. The host binds the shared buffers
 * to the leading arguments of all three kernels in one layout.
 */
package dev.milemex.generatoraccelerator2.gpu.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.milemex.generatoraccelerator2.dfc.codegen.ColumnProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.ColumnTemplate;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.Compiler;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import dev.milemex.generatoraccelerator2.gpu.Gpu;
import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuDevice;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuRuntime;
import dev.milemex.generatoraccelerator2.gpu.runtime.ProgramCache;
import dev.milemex.generatoraccelerator2.mixin.NormalNoiseAccessor;
import dev.milemex.generatoraccelerator2.mixin.PerlinNoiseAccessor;
import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OpenCL program made from a noise router, built and run on this machine's OpenCL device. */
class ClEmitterTest {

    /** Reads a private field of a stand-in, as a Mixin {@code @Accessor} does. */
    private static Object field(Class<?> owner, Object o, String name) {
        // A missing or inaccessible field ends in IllegalStateException.
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The host's part: at run time Mixin makes ImprovedNoise, PerlinNoise and NormalNoise
    // implement these interfaces. Each double draws the same randoms as the stand-in it extends,
    // so its parts hold the same state as the stand-in's own.
    private static final class MixedImprovedNoise extends ImprovedNoise implements Ga2ImprovedNoise {
        MixedImprovedNoise(RandomSource random) { super(random); }
        @Override public byte[] ga2$p() { return (byte[]) field(ImprovedNoise.class, this, "p"); }
        /**
         * Expands the byte permutation read from the private p field through FusedNoise.expand.
         */
        @Override public int[] ga2$perm() { return FusedNoise.expand(ga2$p()); }
    }

    private static final class MixedPerlinNoise extends PerlinNoise implements PerlinNoiseAccessor {
        private final ImprovedNoise[] levels;

        /**
         * The superclass consumes random for its own octaves. Only octaves with a nonzero
         * amplitude take draws from same; the others stay null in levels.
         */
        MixedPerlinNoise(RandomSource random, RandomSource same, int firstOctave, List<Double> amplitudes) {
            super(random, com.mojang.datafixers.util.Pair.of(firstOctave, new it.unimi.dsi.fastutil.doubles.DoubleArrayList(amplitudes)), true);
            levels = new ImprovedNoise[amplitudes.size()];
            for (int i = 0; i < levels.length; i++) if (amplitudes.get(i) != 0.0) levels[i] = new MixedImprovedNoise(same);
        }
        @Override public ImprovedNoise[] ga2$noiseLevels() { return levels; }
        /**
         * Returns a copy of the private amplitudes list as a DoubleList.
         */
        @Override public DoubleList ga2$amplitudes() { return new it.unimi.dsi.fastutil.doubles.DoubleArrayList(amplitudes()); }
        @Override public double ga2$lowestFreqInputFactor() { return (double) field(PerlinNoise.class, this, "lowestFreqInputFactor"); }
        @Override public double ga2$lowestFreqValueFactor() { return (double) field(PerlinNoise.class, this, "lowestFreqValueFactor"); }
        @SuppressWarnings("unchecked")
        private List<Double> amplitudes() { return (List<Double>) field(PerlinNoise.class, this, "amplitudes"); }
    }

    private static final class MixedNormalNoise extends NormalNoise implements NormalNoiseAccessor {
        private final PerlinNoise first;
        private final PerlinNoise second;

        MixedNormalNoise(long seed, NoiseParameters parameters) {
            super(RandomSource.create(seed), parameters);
            // a and b are two generators with the same seed. Because first and second are built
            // from both in turn, second's octaves take the draws that follow first's.
            RandomSource a = RandomSource.create(seed);
            RandomSource b = RandomSource.create(seed);
            first = new MixedPerlinNoise(a, b, parameters.firstOctave(), parameters.amplitudes());
            second = new MixedPerlinNoise(a, b, parameters.firstOctave(), parameters.amplitudes());
        }
        @Override public PerlinNoise ga2$first() { return first; }
        @Override public PerlinNoise ga2$second() { return second; }
        @Override public double ga2$valueFactor() { return (double) field(NormalNoise.class, this, "valueFactor"); }
    }

    /** final_density = interpolated(clamp(noise + gradient * 2 + spline(gradient'), -1, 1)); the other fields constants. */
    private static NoiseRouter router() {
        // First octave -4 with amplitudes 1, 0 and 0.5; the zero middle amplitude leaves that
        // octave's level null.
        NormalNoise.NoiseParameters parameters = new NormalNoise.NoiseParameters(-4, List.of(1.0, 0.0, 0.5));
        DensityFunction noise = new DensityFunctions.Noise(
            new DensityFunction.NoiseHolder(Holder.direct(parameters), new MixedNormalNoise(42L, parameters)), 1.0, 0.5);
        // The gradient runs 1.5 at y -64 to -1.5 at y 320; doubled, it is declared within ±3.
        DensityFunction gradient = new DensityFunctions.YClampedGradient(-64, 320, 1.5, -1.5);
        DensityFunction twice = new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.MUL,
            gradient, new DensityFunctions.Constant(2.0), -3.0, 3.0);
        // Runs -1 at y 0 to 1 at y 256, so the spline knots at -0.5, 0 and 0.5 fall at y 64, 128
        // and 192.
        DensityFunction coordinate = new DensityFunctions.YClampedGradient(0, 256, -1.0, 1.0);
        DensityFunction spline = new DensityFunctions.Spline(new CubicSpline.Multipoint<>(
            new DensityFunctions.Spline.Coordinate(Holder.direct(coordinate)), new float[]{-0.5f, 0.0f, 0.5f},
            List.of(new CubicSpline.Constant<>(0.25f), new CubicSpline.Constant<>(-0.4f), new CubicSpline.Constant<>(0.7f)),
            new float[]{0.1f, 0.0f, -0.3f}, -1.0f, 1.0f));
        DensityFunction sum = new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.ADD,
            new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.ADD, noise, twice, -5.0, 5.0),
            spline, -6.0, 6.0);
        DensityFunction finalDensity = new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated,
            new DensityFunctions.Clamp(sum, -1.0, 1.0));
        DensityFunction zero = new DensityFunctions.Constant(0.0);
        return new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero,
            new DensityFunctions.Constant(64.0), finalDensity, zero, zero, zero);
    }

    /**
     * Native-order direct buffer of at least 16 bytes, so an empty array still yields a buffer to
     * hand to createBuffer.
     */
    private static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(Math.max(16, bytes)).order(ByteOrder.nativeOrder());
    }

    @Test
    void routersProgramBuildsOnTheDeviceAndGivesTheCpuProgramsCorners(@TempDir Path libDir) throws Exception {
        // The program cache lies in the game directory, which the stand-in loaders take from this property.
        if (System.getProperty("ga2.gameDir") == null) {
            System.setProperty("ga2.gameDir", java.nio.file.Files.createTempDirectory("ga2-gpu").toString());
        }
        NoiseRouter router = router();
        ProgramSet set = Compiler.compile(router, null);
        assertNotNull(set.column(), "no column program");
        // The emitter as GpuWorldgen.prepare makes it: the cells compute final density plus the beard.
        Node finalDensity = set.routerRoots().get("final_density");
        // Adds the beardifier marker to final density and reuses final density's bounds for the
        // sum.
        Node cellRoot = new Node.Ap2(Node.Ap2Type.ADD, finalDensity,
            new Node.Beardifier(DensityFunctions.BeardifierMarker.INSTANCE, 0.0, 0.0), finalDensity.min(), finalDensity.max());
        // Cells 4 blocks wide and 8 tall over y -64 to 320.
        int cw = 4, ch = 8, minY = -64, height = 384;
        ClEmitter g = new ClEmitter(ClEmitter.Prec.F64, true, set.specs(), set.blendedSpecs(),
            set.column().rootMarkers, cellRoot, set.routerRoots(), cw, ch, minY, height, 63);
        g.surfaceTop = SurfaceLevels.Top.of(router.preliminarySurfaceLevel());
        // Switched off before source() is called; this router's aquifer and vein fields are all
        // zero.
        g.aquifers = false;
        g.veins = false;
        g.biomes = false;
        String source = g.source();

        ClLoader.Loaded loaded = ClLoader.load(libDir);
        ClDeviceInfo info = loaded.api().devices(true).stream().filter(ClDeviceInfo::hasFp64).findFirst().orElseThrow();
        GpuDevice device = GpuRuntime.open(loaded, info);
        ClApi cl = device.cl;
        try {
            StringBuilder log = new StringBuilder();
            // Builds the one source through the program cache and takes program 0, with any build
            // log written into log.
            long program = ProgramCache.start(device, List.of(source), Gpu.BUILD_OPTIONS).take(0, log);
            // One chunk, laid out as GpuWorldgen's region launch lays out a region of one chunk.
            int cx = 3, cz = -2, per = 16 / cw;
            // Chunk (3, -2) starts at block (48, -32). Shifting right by 2 gives (12, -8), and the
            // 5 × 5 grid is the chunk's 4 per side plus one edge row.
            int bx0 = cx * 16, bz0 = cz * 16, qx0 = bx0 >> 2, qz0 = bz0 >> 2, nqx = 5, nqz = 5;
            // per = 16 / 4 = 4 cells per side, so 5 × 5 corner columns, and ncy = 384 / 8 + 1 = 49
            // corner rows.
            int ncx = per + 1, ncz = per + 1, ncy = height / ch + 1, roots = g.roots.size();
            long ro = 4L, rw = 1L;
            // Buffer order fixes the argument order below. It runs: permutation table, the
            // emitter's od, oi and of arrays, flat results per grid point, hoisted results per
            // corner column, and the output at 8 bytes per root per corner. The Math.max calls
            // keep at least one slot and 16 bytes when a list is empty.
            long[] mems = {
                cl.createBuffer(device.context, ro, direct(g.permTable().length).put(g.permTable()).flip()),
                cl.createBuffer(device.context, ro, doubles(g.od)),
                cl.createBuffer(device.context, ro, ints(g.oi)),
                cl.createBuffer(device.context, ro, floats(g.of)),
                cl.createBuffer(device.context, rw, Math.max(16L, 8L * Math.max(1, g.flats.size()) * nqx * nqz)),
                cl.createBuffer(device.context, rw, Math.max(16L, 8L * Math.max(1, g.hoisted.size()) * ncx * ncz)),
                cl.createBuffer(device.context, rw, 8L * roots * ncx * ncz * ncy)};
            long kFlat = cl.createKernel(program, "k_flat");
            long kHoist = cl.createKernel(program, "k_hoist");
            long kCorner = cl.createKernel(program, "k_corner");
            for (long k : new long[]{kFlat, kHoist, kCorner}) {
                // Arguments 0 to 4 are the first five buffers and 5 to 8 the grid origin and size,
                // the same for all three kernels.
                for (int i = 0; i < 5; i++) cl.argMem(k, i, mems[i]);
                cl.argInt(k, 5, qx0);
                cl.argInt(k, 6, qz0);
                cl.argInt(k, 7, nqx);
                cl.argInt(k, 8, nqz);
            }
            // Both later kernels read the hoisted buffer at 9; k_corner also takes the output at
            // 10, so its block origin and counts start at 11 rather than 10.
            cl.argMem(kHoist, 9, mems[5]);
            cl.argMem(kCorner, 9, mems[5]);
            cl.argMem(kCorner, 10, mems[6]);
            for (long k : new long[]{kHoist, kCorner}) {
                int a = k == kHoist ? 10 : 11;
                cl.argInt(k, a++, bx0);
                cl.argInt(k, a++, bz0);
                cl.argInt(k, a++, ncx);
                cl.argInt(k, a, ncz);
            }
            // k_corner's argument 15 follows its origin and counts at 11 to 14.
            cl.argInt(kCorner, 15, ncy);
            // One work item per grid point, per corner column and per corner, with 64 passed as
            // the last launch argument. The events are released at once, and the blocking read
            // plus finish wait for the queue.
            cl.releaseEvent(cl.launch(device.queue, kFlat, (long) nqx * nqz, 64));
            cl.releaseEvent(cl.launch(device.queue, kHoist, (long) ncx * ncz, 64));
            cl.releaseEvent(cl.launch(device.queue, kCorner, (long) ncx * ncz * ncy, 64));
            ByteBuffer out = direct(8 * roots * ncx * ncz * ncy);
            cl.read(device.queue, mems[6], true, 0, out);
            cl.finish(device.queue);

            // The CPU's compiled column program over the same corners.
            ColumnTemplate t = set.column();
            // Instantiating with the template's own extern templates gives the CPU program for the
            // same compiled specs.
            ColumnProgram p = t.instantiate(t.externTemplates);
            double[][] rows = new double[roots][ncy];
            double[] scratch = new double[Math.max(1, t.scratchSize())];
            int differ = 0;
            String first = null;
            java.util.Set<Double> values = new java.util.HashSet<>();
            for (int ix = 0; ix < ncx; ix++) {
                for (int iz = 0; iz < ncz; iz++) {
                    int x = bx0 + ix * cw, z = bz0 + iz * cw, col = ix * ncz + iz;
                    // Fills rows[root][cy] for the corner column at block x, z, with start cell
                    // floorDiv(-64, 8) = -8, cell height 8 and count ncy - 1 = 48.
                    p.fillColumn(new DensityFunction.SinglePointContext(0, 0, 0), scratch, rows, x, z,
                        Math.floorDiv(minY, ch), ch, ncy - 1);
                    for (int r = 0; r < roots; r++) {
                        for (int cy = 0; cy < ncy; cy++) {
                            // The GPU layout is root-major, then column, then y. For root 1,
                            // column 6, row 2 the offset is 8 × ((1 × 25 + 6) × 49 + 2) = 12168.
                            double gpu = out.getDouble(8 * ((r * ncx * ncz + col) * ncy + cy));
                            values.add(gpu);
                            // Compared as raw bits, so any last-bit difference counts; only the
                            // first mismatch is kept for the message.
                            if (Double.doubleToLongBits(gpu) != Double.doubleToLongBits(rows[r][cy])) {
                                if (first == null) first = "root " + r + " at " + x + "," + (minY + cy * ch) + "," + z
                                    + ": GPU " + gpu + ", CPU " + rows[r][cy];
                                differ++;
                            }
                        }
                    }
                }
            }
            assertEquals(0, differ, first);
            // The noise reached the corners: they vary in x and z, not with y alone.
            assertTrue(values.size() > ncy, values.size() + " values");
            for (long k : new long[]{kFlat, kHoist, kCorner}) cl.releaseKernel(k);
            for (long m : mems) cl.releaseMem(m);
            cl.releaseProgram(program);
        } finally {
            // Closing the device in finally runs even when an assertion fails; the kernels,
            // buffers and program are released only on success.
            device.close();
        }
    }

    /**
     * Each helper writes the values into a direct native-order buffer and flips it so that reading
     * starts at the first value.
     */
    private static ByteBuffer doubles(double[] v) {
        ByteBuffer b = direct(8 * v.length);
        for (double d : v) b.putDouble(d);
        return b.flip();
    }

    private static ByteBuffer ints(int[] v) {
        ByteBuffer b = direct(4 * v.length);
        for (int i : v) b.putInt(i);
        return b.flip();
    }

    private static ByteBuffer floats(float[] v) {
        ByteBuffer b = direct(4 * v.length);
        for (float f : v) b.putFloat(f);
        return b.flip();
    }
}
