/*
 * Binds a compiled PointProgram to a Climate.Sampler, so a climate point can be evaluated in one
 * pass instead of calling six density functions. One registry looks the binding up by sampler. A
 * second looks it up by its temperature function and then matches the other five functions by
 * identity. Shared bindings give each thread its own buffers and count samples in a LongAdder.
 * Unshared bindings reuse fields of the instance, including up to 16 cached columns. compute()
 * returns a buffer that the next call on the same thread or instance overwrites.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.dfc.codegen.PointProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointTemplate;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;

public final class BoundSampler {
    /**
     * Weak keys make lookups compare by identity. An entry disappears once either the sampler or
     * the binding is collected.
     */
    private static final ConcurrentMap<Climate.Sampler, BoundSampler> REGISTRY = new MapMaker()
        .weakKeys().weakValues().concurrencyLevel(8).makeMap();

    private final PointProgram program;
    private final double[] scratch;
    private final double[] out;

    public long samples;

    /**
     * One scratch array per quart column within a 4x4 block. The slot comes from the low two bits
     * of quartX and quartZ.
     */
    private final double[][] columnScratch;

    private final int[] columnX;

    private final int[] columnZ;

    /**
     * Each flag stays on unless its system property is exactly "false".
     */
    public static boolean COLUMNS =
        !"false".equals(System.getProperty("generatoraccelerator2.samplerColumns"));

    public static boolean GLOBAL =
        !"false".equals(System.getProperty("generatoraccelerator2.globalSampler"));

    @Nullable
    private final ThreadLocal<Mine> perThread;

    @Nullable
    public final LongAdder sharedSamples;

    /**
     * Set when the template has no externs. In that case one mutable context is reused rather than
     * allocating a SinglePointContext per point.
     */
    private final boolean pure;

    private final MutableContext moved = new MutableContext();

    private static final class Mine {
        final double[] scratch;
        final double[] out;
        final MutableContext ctx = new MutableContext();
        Mine(PointProgram program) {
            this.scratch = new double[Math.max(1, program.scratchSize)];
            this.out = new double[program.rootCount];
        }
    }

    private BoundSampler(PointProgram program, boolean shared, boolean pure) {
        this.program = program;
        this.columnScratch = new double[16][];
        this.columnX = new int[16];
        this.columnZ = new int[16];
        this.scratch = new double[Math.max(1, program.scratchSize)];
        this.out = new double[program.rootCount];
        // Shared bindings may be called from several threads, so scratch, output and context come
        // from a per-thread Mine.
        this.perThread = shared ? ThreadLocal.withInitial(() -> new Mine(program)) : null;
        this.sharedSamples = shared ? new LongAdder() : null;
        this.pure = pure;
    }

    @Nullable
    public static BoundSampler lookup(Climate.Sampler sampler) {
        return REGISTRY.get(sampler);
    }

    public static void release(Climate.Sampler sampler) {
        BoundSampler bound = REGISTRY.get(sampler);
        // Only unshared bindings are removed. The two-argument remove leaves any newer binding for
        // the same sampler untouched.
        if (bound != null && bound.perThread == null) {
            REGISTRY.remove(sampler, bound);
        }
    }

    private static final ConcurrentMap<DensityFunction, BoundSampler> BY_TEMPERATURE = new MapMaker()
        .weakKeys().weakValues().concurrencyLevel(8).makeMap();

    private DensityFunction[] functions;

    @Nullable
    public static BoundSampler forFunctions(DensityFunction temperature,
                                            DensityFunction humidity, DensityFunction continentalness,
                                            DensityFunction erosion, DensityFunction depth,
                                            DensityFunction weirdness) {
        BoundSampler b = BY_TEMPERATURE.get(temperature);
        if (b == null) {
            return null;
        }
        // The temperature function already matched through the map key, so only indices 1 to 5 are
        // compared.
        DensityFunction[] f = b.functions;
        return f[1] == humidity && f[2] == continentalness && f[3] == erosion
            && f[4] == depth && f[5] == weirdness ? b : null;
    }

    public static void alias(Climate.Sampler sampler, BoundSampler bound) {
        REGISTRY.put(sampler, bound);
    }

    private static BoundSampler register(Climate.Sampler sampler, BoundSampler bound) {
        // The functions are set before the binding enters either map, so forFunctions() never
        // reads a null array.
        bound.functions = new DensityFunction[] {sampler.temperature(), sampler.humidity(),
            sampler.continentalness(), sampler.erosion(), sampler.depth(), sampler.weirdness()};
        REGISTRY.put(sampler, bound);
        BY_TEMPERATURE.put(sampler.temperature(), bound);
        return bound;
    }

    public static BoundSampler bind(Climate.Sampler sampler, PointTemplate template,
                                    NoiseRouter baseRouter) {
        // Externs are resolved against the sampler's own router. bindShared() instead instantiates
        // with the template's own extern functions.
        MarkerPairing pairing = MarkerPairing.ofSampler(baseRouter, sampler);
        DensityFunction[] externs = new DensityFunction[template.externTemplates.length];
        for (int i = 0; i < externs.length; i++) {
            externs[i] = pairing.resolve(template.externTemplates[i]);
        }
        return register(sampler, new BoundSampler(
            template.instantiate(externs), false, externs.length == 0));
    }

    public static BoundSampler bindShared(Climate.Sampler sampler, PointTemplate template) {
        return register(sampler, new BoundSampler(
            template.instantiate(template.externTemplates), true,
            template.externTemplates.length == 0));
    }

    public Climate.TargetPoint sample(int quartX, int quartY, int quartZ) {
        double[] out = compute(quartX, quartY, quartZ);
        // The order of out[0] to out[5] follows Climate.target's parameters: temperature,
        // humidity, continentalness, erosion, depth, weirdness.
        return Climate.target((float) out[0], (float) out[1], (float) out[2],
            (float) out[3], (float) out[4], (float) out[5]);
    }

    public double[] compute(int quartX, int quartY, int quartZ) {

        // A quart is 4 blocks, so quartX 3 becomes block 12.
        int blockX = QuartPos.toBlock(quartX);
        int blockY = QuartPos.toBlock(quartY);
        int blockZ = QuartPos.toBlock(quartZ);

        if (this.perThread != null) {
            Mine mine = this.perThread.get();
            double[] out = mine.out;
            program.computeAll(this.pure ? mine.ctx.at(blockX, blockY, blockZ)
                : new DensityFunction.SinglePointContext(blockX, blockY, blockZ), mine.scratch, out);
            this.sharedSamples.increment();
            return out;
        }

        DensityFunction.FunctionContext ctx = this.pure
            ? this.moved.at(blockX, blockY, blockZ)
            : new DensityFunction.SinglePointContext(blockX, blockY, blockZ);
        if (COLUMNS) {
            // For example, quartX 5 and quartZ 6 give slot 1 | (2 << 2) = 9.
            int slot = (quartX & 3) | ((quartZ & 3) << 2);
            double[] columnScratch = this.columnScratch[slot];
            // Computed before the stored coordinates are overwritten. It tells the program whether
            // this slot's scratch still belongs to the same x/z column.
            boolean same = columnScratch != null
                && this.columnX[slot] == blockX && this.columnZ[slot] == blockZ;
            if (columnScratch == null) {
                columnScratch = new double[this.scratch.length];
                this.columnScratch[slot] = columnScratch;
            }
            this.columnX[slot] = blockX;
            this.columnZ[slot] = blockZ;
            program.computeColumnPoint(ctx, columnScratch, this.out, same);
        } else {
            program.computeAll(ctx, this.scratch, this.out);
        }
        this.samples++;
        return this.out;
    }
}
