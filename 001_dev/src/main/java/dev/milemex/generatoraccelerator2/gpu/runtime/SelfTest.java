/*
 * Checks a GPU device against the CPU in two separate passes. arithmetic builds a small OpenCL
 * program and runs it over 65,536 fixed pseudo-random input sets. It reads the results back,
 * compares each one bit for bit with the same expression evaluated in Java, and releases its
 * buffers, kernel and program in finally. chunks builds each fixed test chunk twice: once from the
 * GPU biome and noise results applied to a ProtoChunk, and once from the generator's CPU
 * createBiomes and fillFromNoise. It then diffs blocks and biomes. An empty string (arithmetic) or
 * null (chunks) means success; any other return describes the failure.
 */
package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.chunkio.ChunkCopy;
import dev.milemex.generatoraccelerator2.gpu.GpuSteps;
import dev.milemex.generatoraccelerator2.gpu.GpuVerify;
import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.mixin.gpu.NoiseChunkSamplerInvoker;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Self-test run on the GPU before it serves chunks. Two suites: arithmetic checks that the GPU
 * rounds like the CPU, and chunk comparison checks that the GPU pipeline reproduces CPU worldgen
 * block-for-block and biome-for-biome.
 */
public final class SelfTest {

    // Kernel of single float and double operations; each result is compared against the same
    // expression evaluated on the CPU.
    private static final String ARITHMETIC = "#pragma OPENCL EXTENSION cl_khr_fp64 : enable\n" +
            // contraction off, so products and sums are rounded separately
            "#pragma OPENCL FP_CONTRACT OFF\n" +
            "float lerpf(float t, float a, float b) { return a + t * (b - a); }\n" +
            "double lerpd(double t, double a, double b) { return a + t * (b - a); }\n" +
            "__kernel void k(__global const float* f, __global const double* d," +
            " __global float* of, __global double* od, int n) {\n" +
            "  int i = get_global_id(0); if (i >= n) return;\n" +
            "  float t = f[4 * i], a = f[4 * i + 1], b = f[4 * i + 2], e = f[4 * i + 3];\n" +
            "  of[4 * i] = lerpf(t, a, b);\n" +
            "  of[4 * i + 1] = lerpf(t, a, b) + t * (1.0f - t) * lerpf(t, e, b);\n" +
            "  of[4 * i + 2] = (float) ((double) a / (double) b);\n" +
            "  of[4 * i + 3] = (float) d[4 * i];\n" +
            "  double x = d[4 * i], y = d[4 * i + 1], z = d[4 * i + 2], w = d[4 * i + 3];\n" +
            "  od[4 * i] = lerpd(x, y, z);\n" +
            "  od[4 * i + 1] = x * y + z;\n" +
            "  od[4 * i + 2] = x * y * z * (x * (x * 6.0 - 15.0) + 10.0);\n" +
            "  od[4 * i + 3] = y / w;\n" +
            "}\n";

    private SelfTest() {
    }

    /** Returns an empty string when every GPU result is bit-identical to the CPU evaluation of
     *  the same expression, else a summary of the differing operations. */
    public static String arithmetic(GpuDevice device, String options) {
        ClApi cl = device.cl;
        // 65,536 work items, each reading four floats and four doubles, so f and d hold 262,144
        // entries each.
        int n = 1 << 16;
        // The fixed seed gives the same inputs on every run, so a mismatch reproduces; floats fall
        // in [-0.5, 1.5) and doubles in [-1, 2).
        java.util.SplittableRandom rnd = new java.util.SplittableRandom(42);
        float[] f = new float[4 * n];
        double[] d = new double[4 * n];
        for (int i = 0; i < f.length; i++) {
            f[i] = (float) (rnd.nextDouble() * 2.0 - 0.5);
            d[i] = rnd.nextDouble() * 3.0 - 1.0;
        }
        long program = cl.buildProgram(device.context, device.info.device(), ARITHMETIC, options, null);
        long k = cl.createKernel(program, "k");
        // 4L: read-only input, 2L: write-only output
        long mf = cl.createBuffer(device.context, 4L, GpuWorldgen.floats(f));
        long md = cl.createBuffer(device.context, 4L, GpuWorldgen.doubles(d));
        // Output sizes are in bytes: 4 per float and 8 per double, one slot per input slot.
        long of = cl.createBuffer(device.context, 2L, 4L * f.length);
        long od = cl.createBuffer(device.context, 2L, 8L * d.length);
        try {
            cl.argMem(k, 0, mf);
            cl.argMem(k, 1, md);
            cl.argMem(k, 2, of);
            cl.argMem(k, 3, od);
            cl.argInt(k, 4, n);
            // Global size n with local size 64 gives 1024 groups; since n is a multiple of 64, the
            // kernel's i >= n guard never trips here.
            cl.releaseEvent(cl.launch(device.queue, k, (long) n, 64L));
            java.nio.ByteBuffer rf = GpuWorldgen.direct(4 * f.length);
            java.nio.ByteBuffer rd = GpuWorldgen.direct(8 * d.length);
            // The true argument makes each read blocking, so rf and rd hold the results once read
            // returns.
            cl.read(device.queue, of, true, 0, rf);
            cl.read(device.queue, od, true, 0, rd);
            java.nio.FloatBuffer gf = rf.asFloatBuffer();
            java.nio.DoubleBuffer gd = rd.asDoubleBuffer();
            // per-op tally: index 0-3 = the float statements, 4-7 = the double statements
            long[] bad = new long[8];
            for (int i = 0; i < n; i++) {
                float t = f[4 * i], a = f[4 * i + 1], b = f[4 * i + 2], e = f[4 * i + 3];
                // Mirrors the kernel's float statements; lerpf(t, e, b) is written out as e + t *
                // (b - e). Java rounds each float operation separately, so a match needs the GPU
                // to do the same, which is what FP_CONTRACT OFF asks for.
                float[] jf = {
                        a + t * (b - a),
                        a + t * (b - a) + t * (1.0f - t) * (e + t * (b - e)),
                        (float) ((double) a / (double) b),
                        (float) d[4 * i]
                };
                double x = d[4 * i], y = d[4 * i + 1], z = d[4 * i + 2], w = d[4 * i + 3];
                // lerpd(x, y, z) takes x as t, so the Java form is y + x * (z - y); the other
                // entries copy the kernel text, with explicit parentheses matching its
                // left-to-right product.
                double[] jd = {
                        y + x * (z - y),
                        x * y + z,
                        (x * y) * z * (x * (x * 6.0 - 15.0) + 10.0),
                        y / w
                };
                for (int p = 0; p < 4; p++) {
                    // Raw bit patterns are compared, so -0.0 against 0.0, or two NaNs with
                    // different bits, count as differences where == would not.
                    if (Float.floatToRawIntBits(jf[p]) != Float.floatToRawIntBits(gf.get(4 * i + p))) {
                        bad[p]++;
                    }
                    if (Double.doubleToRawLongBits(jd[p]) != Double.doubleToRawLongBits(gd.get(4 * i + p))) {
                        bad[4 + p]++;
                    }
                }
            }
            // Order matches the bad indices: the four float statements, then the four double
            // statements.
            String[] names = {"float lerp", "float spline tail", "float divide via double",
                    "double to float", "double lerp", "double x*y+z", "double smoothstep", "double divide"};
            StringBuilder sb = new StringBuilder();
            for (int p = 0; p < 8; p++) {
                if (bad[p] > 0) {
                    // Locale.ROOT keeps the numbers in plain ASCII digits, e.g. "double divide: 3
                    // of 65536 differ; ".
                    sb.append(String.format(Locale.ROOT, "%s: %d of %d differ; ",
                            names[p], bad[p], n));
                }
            }
            return sb.toString();
        } finally {
            cl.releaseMem(mf);
            cl.releaseMem(md);
            cl.releaseMem(of);
            cl.releaseMem(od);
            cl.releaseKernel(k);
            cl.releaseProgram(program);
        }
    }

    // Fixed test chunks, from the origin out to far coordinates.
    private static final int[][] CHUNKS = {
            {0, 0}, {7, 8}, {-1953, 771}, {117187, -117187},
    };

    /**
     * Number of fixed chunks chunks() can compare, currently four.
     */
    public static final int CHUNK_COUNT = CHUNKS.length;

    /** Returns null when at least one chunk was compared and every compared chunk matched the
     *  CPU, else a diff summary. Chunks the GPU hands to the CPU are skipped. */
    public static String chunks(GpuWorldgen wg, NoiseBasedChunkGenerator generator,
                                Holder<NoiseGeneratorSettings> settings, Supplier<Aquifer.FluidPicker> picker,
                                RandomState randomState, LevelHeightAccessor heights, Registry<Biome> biomes)
            throws Exception {
        // A structure manager exists only when heights is a ServerLevel; otherwise null is passed
        // to every createBiomes and fillFromNoise call below.
        ServerLevel level = heights instanceof ServerLevel server ? server : null;
        StructureManager structures = level == null ? null : level.structureManager();

        // Both noise chunks are built with the empty Beardifier and an empty Blender, so neither
        // side adds structure or blending adjustments to the comparison.
        Beardifier none = Beardifier.EMPTY;
        int compared = 0;
        for (int[] c : CHUNKS) {
            ChunkPos pos = new ChunkPos(c[0], c[1]);
            // Receives the GPU results; the CPU reference chunk is built separately further down.
            ProtoChunk gpu = new ProtoChunk(pos, UpgradeData.EMPTY, heights, ChunkCopy.factory(biomes), null);
            GpuWorldgen.BiomeResult b = null;
            Object[] start = null;
            if (wg.decidesBiomes()) {
                // Each wait is capped at 60 seconds. A timeout throws from get and leaves the
                // method, since it declares Exception.
                b = wg.biomes(pos).get(60, TimeUnit.SECONDS);
                if (b == null) {
                    return "no GPU biomes for chunk " + pos;
                }
                // A Supplier, so the noise chunk and its cached climate sampler are built only
                // when Apply.biomes calls it.
                Supplier<Climate.Sampler> tieSampler = () -> ((NoiseChunkSamplerInvoker) gpu.getOrCreateNoiseChunk(ch ->
                        NoiseChunk.forChunk(ch, randomState, none,
                                settings.value(), picker.get(), Blender.empty())))
                        .ga2$cachedClimateSampler(randomState.router(),
                                settings.value().spawnTarget());
                if (!Apply.biomes(wg, gpu, b, tieSampler)) {
                    return "GPU biomes not applicable to chunk " + pos;
                }
            } else {
                // Biomes come from the CPU, or from the hand fill when the runtime hands them out.
                gpu.getOrCreateNoiseChunk(ch -> NoiseChunk.forChunk(ch, randomState, none,
                        settings.value(), picker.get(), Blender.empty()));
                GpuWorldgen.BiomeResult handed = wg.handsBiomes()
                        ? wg.biomes(pos).get(60, TimeUnit.SECONDS) : null;
                if (handed != null && handed.hand() != null) {
                    // saved so the CPU reference below starts from the same hand state
                    start = GpuVerify.handState(wg);
                    // join waits for the hand fill to finish, so liquids and noise below run on a
                    // chunk whose biomes are complete.
                    BiomeHand.fill(wg, gpu, handed, () -> GpuSteps.cpuOnly(() -> generator
                            .createBiomes(randomState, Blender.empty(), structures, gpu))).join();
                } else {
                    GpuSteps.cpuOnly(() -> generator
                            .createBiomes(randomState, Blender.empty(), structures, gpu)).join();
                }
            }
            // LIQUID_WITHOUT_ID: this chunk is left to the CPU, nothing to compare
            int[] liquids = GpuSteps.liquids(wg, randomState, pos);
            // Identity comparison against the sentinel array: only that exact array skips the
            // chunk, and skipped chunks do not count toward compared.
            if (liquids == GpuSteps.LIQUID_WITHOUT_ID) {
                continue;
            }
            // No liquids gives Beard.NONE. Otherwise the beard carries only the liquid data, with
            // empty arrays in its first two slots.
            GpuWorldgen.Beard beard = liquids == null ? GpuWorldgen.Beard.NONE
                    : new GpuWorldgen.Beard(new int[0], new int[0], liquids);
            GpuWorldgen.NoiseResult n = wg.noise(pos, beard).get(60, TimeUnit.SECONDS);
            if (n == null) {
                continue; // handed to the CPU; nothing to compare
            }
            // A false return stops the whole test at this chunk instead of skipping it.
            if (!Apply.noise(wg, gpu, n)) {
                return "GPU blocks not applicable to chunk " + pos;
            }

            // The fresh reference chunk uses the same position, heights and biome factory as the
            // GPU chunk, so the two can be compared cell for cell.
            ProtoChunk cpu = new ProtoChunk(pos, UpgradeData.EMPTY, heights, ChunkCopy.factory(biomes), null);
            if (start != null) {
                // Rewinds the hand state to where it was before the GPU fill, so the CPU
                // createBiomes call begins from the same state.
                GpuVerify.restoreHandState(wg, start);
            }
            cpu.getOrCreateNoiseChunk(ch -> NoiseChunk.forChunk(ch, randomState, none,
                    settings.value(), picker.get(), Blender.empty()));
            // Biomes are generated before fillFromNoise, both forced onto the CPU and joined, so
            // the reference is complete before comparing.
            GpuSteps.cpuOnly(() -> generator
                    .createBiomes(randomState, Blender.empty(), structures, cpu)).join();
            GpuSteps.cpuOnly(() -> generator
                            .fillFromNoise(Blender.empty(), randomState, structures, cpu)).join();

            // Blocks are compared first; biomes are checked only when blocks match. When biomes
            // came from the plain CPU path, neither b nor start is set and biomes are not
            // compared.
            String diff = ChunkCompare.blocks(cpu, gpu);
            if (diff == null && b != null) {
                // b::tie tells the comparison which cells the GPU marked as ties.
                diff = ChunkCompare.biomes(cpu, gpu, b::tie);
            } else if (diff == null && start != null) {
                // hand results carry no tie bits, so no cell counts as a tie
                diff = ChunkCompare.biomes(cpu, gpu, i -> false);
            }
            if (diff != null) {
                // Returns on the first differing chunk; later chunks are not tested.
                return "chunk " + pos + ": " + diff + " (CPU vs GPU)";
            }
            compared++;
        }
        // compared counts only chunks that were compared and matched, so reaching 0 means every
        // chunk was skipped.
        return compared > 0 ? null : "every test chunk was handed to the CPU";
    }
}
