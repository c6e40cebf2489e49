/*
 * Turns three BWG surface-rule sources, recognized by class name, into GA2 IR rules. The wrapped
 * range rule becomes its inner rule. Bands become an extern rule that picks a state from a band
 * table. A weighted choice becomes one test per distinct rule, gated by a per-column draw. Band
 * tables and draw tables are realized lazily from the surface system's noise random and cached per
 * system and per source object. The GPU path emits C-like shader text that reads the same tables,
 * so both paths yield the same block.
 */
package dev.milemex.generatoraccelerator2.compat.biomeswevegone;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.mixin.surface.SurfaceSystemAccessor;
import dev.milemex.generatoraccelerator2.surface.compile.Ir;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceEval;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceExtern;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;

/**
 * Lowers BWG's surface-rule sources into GA2's compiled surface rules, for
 * both the CPU and the GPU path.
 *
 * <p>{@code bands} and the {@code weighted} draw keep their realized tables per
 * surface system and rule source.
 */
public final class BiomesWeveGoneRules {
    private BiomesWeveGoneRules() {
    }

    /**
     * Classes are matched by name and fields are read reflectively, so this code never links
     * against BWG types.
     */
    static final String BETWEEN = "net.potionstudios.biomeswevegone.world.level.levelgen.surfacerules.BetweenRepeatingNoiseRange";
    static final String BANDS = "net.potionstudios.biomeswevegone.world.level.levelgen.surfacerules.BandsRuleSource";
    static final String WEIGHTED = "net.potionstudios.biomeswevegone.world.level.levelgen.surfacerules.WeightedRuleSource";
    static final String BANDS_CONTEXT = "net.potionstudios.biomeswevegone.world.level.levelgen.surfacerules.BandsContext";

    public static void register() {
        SurfaceExtern.register((SurfaceExtern.RuleLowering) BiomesWeveGoneRules::lower);
    }

    /**
     * A null result means the source is not one of these types or its fields have unexpected
     * types, and it is left unlowered.
     */
    static Ir.Rule lower(SurfaceRules.RuleSource source, SurfaceExtern.Context ctx) {
        String name = source.getClass().getName();
        if (name.equals(BETWEEN)) {
            var rule = Reflect.field(source, BETWEEN, "rule");
            // The range source is lowered to its wrapped rule alone.
            return rule instanceof SurfaceRules.RuleSource r ? ctx.rule(r) : null;
        }
        if (name.equals(BANDS)) {
            var c = Reflect.components(source, BANDS,
                    "bandStates", "bandSizeProvider", "bandsCountProvider", "frequency", "noiseScale");
            Class<?> bandsContext = Reflect.type(BANDS_CONTEXT);
            // Every component must be present and of the expected type; otherwise the source is
            // left unlowered.
            if (c == null || bandsContext == null
                    || !(c[0] instanceof WeightedList<?> states)
                    || !(c[1] instanceof IntProvider size)
                    || !(c[2] instanceof IntProvider count)
                    || !(c[3] instanceof Float frequency)
                    || !(c[4] instanceof Integer scale)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            var bandStates = (WeightedList<BlockState>) states;
            return ctx.extern(new Bands(source, bandsContext, bandStates, size, count,
                    frequency, scale));
        }
        if (name.equals(WEIGHTED)) {
            var c = Reflect.components(source, WEIGHTED, "ruleSources");
            if (c == null || !(c[0] instanceof WeightedList<?> list)) {
                return null;
            }
            return weighted(source, list, ctx);
        }
        return null;
    }

    /**
     * Global counter giving each Bands instance its own per-column cache slot.
     */
    private static final AtomicInteger SLOTS = new AtomicInteger();
    /**
     * Guava weakKeys compares keys by identity and drops entries once a surface system is
     * collected.
     */
    private static final ConcurrentMap<SurfaceSystem, ConcurrentMap<Object, BlockState[]>> TABLES =
            new MapMaker().weakKeys().makeMap();

    private record Bands(
            Object source,
            Class<?> bandsContext,
            WeightedList<BlockState> bandStates,
            IntProvider bandSizeProvider,
            IntProvider bandsCountProvider,
            float frequency,
            int noiseScale,
            int slot
    ) implements SurfaceExtern.Rule, SurfaceExtern.Gpu {
        Bands(Object source, Class<?> bandsContext, WeightedList<BlockState> bandStates,
              IntProvider size, IntProvider count, float frequency, int noiseScale) {
            // Each construction takes a fresh slot, so two Bands built from the same source still
            // use separate column slots.
            this(source, bandsContext, bandStates, size, count, frequency, noiseScale, SLOTS.getAndIncrement());
        }

        @Override
        public boolean positional() {
            return true;
        }

        @Override
        public BlockState apply(SurfaceEval s) {
            SurfaceSystem system = s.system();
            // A system that is not a BandsContext gets plain stone.
            if (!bandsContext.isInstance(system)) {
                return Blocks.STONE.defaultBlockState();
            }

            // The table depends only on the system's noise random and this source, so it is built
            // once and shared by every column.
            var states = TABLES.computeIfAbsent(system, k -> new MapMaker().weakKeys().makeMap())
                    .computeIfAbsent(source, k -> table(system));
            // A table this short leaves a zero modulus, so it yields its only state or plain stone.
            if (states.length < 2) {
                return states.length == 1 ? states[0] : Blocks.STONE.defaultBlockState();
            }

            // NaN marks a column whose noise has not been computed yet. The value is computed once
            // and reused for every y in that column.
            double scaledNoise = s.columnValue(slot);
            if (Double.isNaN(scaledNoise)) {
                // The int coordinate times the float frequency is float arithmetic, matching the
                // float casts in the shader text.
                scaledNoise = ((SurfaceSystemAccessor) system).ga2$surfaceSecondaryNoise()
                        .getValue(s.blockX * frequency, 0.0, s.blockZ * frequency) * noiseScale;
                s.setColumnValue(slot, scaledNoise);
            }

            // The modulus is length minus one, the same value the GPU table stores in its first
            // slot. Example: length 5, y = 10, rounded noise -13 gives floorMod(-3, 4) = 1, so
            // states[1].
            int stateIndex = Math.floorMod(s.blockY + Math.round(scaledNoise), states.length - 1);
            return states[stateIndex];
        }

        @Override
        public String gpu(SurfaceExtern.GpuSetup setup) {
            SurfaceSystem system = setup.system();
            if (!bandsContext.isInstance(system)) {
                return "return " + setup.state(Blocks.STONE.defaultBlockState()) + ";";
            }

            var tables = TABLES.computeIfAbsent(system, k -> new MapMaker().weakKeys().makeMap());
            var band = tables.computeIfAbsent(source, k -> table(system));
            // Returning null gives no shader code for this rule, while the CPU path handles
            // lengths 0 and 1 directly.
            if (band.length < 2) {
                return null; // too few states for a band table
            }

            // The frequency and scale are rule fields and thus shader literals;
            // only the realized state list crosses the table.
            var data = new int[band.length];
            // Table layout: modulus first, then the first length-1 state ids, matching the CPU
            // index range 0..length-2.
            data[0] = band.length - 1;
            for (int i = 0; i < band.length - 1; i++) {
                data[i + 1] = setup.state(band[i]);
            }
            int slot = setup.table(data);

            // The hex float literal carries the exact frequency bits into the shader.
            String f = Float.toHexString(frequency) + "f";
            // The % followed by adding bm when negative reproduces Math.floorMod for negative y
            // plus noise.
            return "{ double bn = nn(s->c, SN_SECONDARY, (double) ((float) s->x * " + f + "), 0.0, "
                    + "(double) ((float) s->z * " + f + ")) * " + noiseScale + ".0; "
                    + "int bt = SF_EXT(" + slot + "); long bm = (long) s->sp[bt]; "
                    + "long br = ((long) s->y + sf_round(bn)) % bm; if (br < 0) br += bm; "
                    + "return s->sp[bt + 1 + (int) br]; }";
        }

        /**
         * Seeded at the origin, so every chunk of one system gets the same table. Example: count
         * 2, sizes 3 and 2 gives AAABB. orElseThrow fails if the weighted state list is empty.
         */
        private BlockState[] table(SurfaceSystem system) {
            var states = new ArrayList<BlockState>();
            RandomSource random = ((SurfaceSystemAccessor) system).ga2$noiseRandom().at(BlockPos.ZERO);
            int bandsCount = bandsCountProvider.sample(random);
            for (int bandIdx = 0; bandIdx < bandsCount; bandIdx++) {
                int bandSize = bandSizeProvider.sample(random);
                BlockState state = bandStates.getRandom(random).orElseThrow();
                for (int size = 0; size < bandSize; size++) {
                    states.add(state);
                }
            }
            return states.toArray(new BlockState[0]);
        }
    }

    /**
     * Any entry that is not a rule source, or an empty list, leaves the source unlowered.
     * Duplicate rule sources collapse into one index, so their weights add up in the draw.
     */
    private static Ir.Rule weighted(SurfaceRules.RuleSource source, WeightedList<?> list, SurfaceExtern.Context ctx) {
        var rules = new ArrayList<SurfaceRules.RuleSource>();
        for (Weighted<?> entry : list.unwrap()) {
            if (entry.value() instanceof SurfaceRules.RuleSource r) {
                if (!rules.contains(r)) {
                    rules.add(r);
                }
            } else {
                return null;
            }
        }
        if (rules.isEmpty()) {
            return null;
        }

        @SuppressWarnings("unchecked")
        var weights = (WeightedList<SurfaceRules.RuleSource>) list;
        var tests = new ArrayList<Ir.Rule>(rules.size());
        for (int i = 0; i < rules.size(); i++) {
            // Each distinct rule is guarded by the test that the column's drawn index equals i.
            // Exactly one index is stored per column, so exactly one guard holds.
            tests.add(new Ir.Test(ctx.extern(new Drawn(source, weights, rules, i)), ctx.rule(rules.get(i))));
        }
        // A single distinct rule needs no sequence wrapper.
        return tests.size() == 1 ? tests.get(0) : new Ir.Seq(List.copyOf(tests));
    }

    private static final ConcurrentMap<SurfaceSystem, ConcurrentMap<Object, byte[]>> DRAWS =
            new MapMaker().weakKeys().makeMap();

    /**
     * Condition that is true when the column's drawn rule index equals index. Draws are cached per
     * system and source and shared by all indices of one weighted source.
     */
    private record Drawn(
            Object source,
            WeightedList<SurfaceRules.RuleSource> weights,
            List<SurfaceRules.RuleSource> rules,
            int index
    ) implements SurfaceExtern.Cond, SurfaceExtern.Gpu {
        @Override
        public boolean test(SurfaceEval s) {
            SurfaceSystem system = s.system();
            var draws = DRAWS.computeIfAbsent(system, k -> new MapMaker().weakKeys().makeMap())
                    .computeIfAbsent(source, k -> draws(system));
            // Lookup is by x & 15 and z & 15, so the pattern repeats every 16 blocks. Example: x =
            // 18, z = -1 reads entry 2 * 16 + 15 = 47.
            return draws[(s.blockX & 15) * 16 + (s.blockZ & 15)] == index;
        }

        @Override
        public String gpu(SurfaceExtern.GpuSetup setup) {
            SurfaceSystem system = setup.system();
            var draws = DRAWS.computeIfAbsent(system, k -> new MapMaker().weakKeys().makeMap())
                    .computeIfAbsent(source, k -> draws(system));
            // Widens the 256 byte draws to ints for the GPU table, keeping the same x * 16 + z
            // order as the CPU lookup.
            int[] data = new int[256];
            for (int i = 0; i < 256; i++) {
                data[i] = draws[i];
            }
            return "s->sp[SF_EXT(" + setup.table(data) + ") + ((s->x & 15) * 16 + (s->z & 15))] == " + index;
        }

        private byte[] draws(SurfaceSystem system) {
            PositionalRandomFactory random = ((SurfaceSystemAccessor) system).ga2$noiseRandom();
            var out = new byte[256];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Each cell draws from a random seeded at (x, 0, z). indexOf maps the drawn
                    // rule back to its deduplicated position, and the byte cast holds that
                    // position.
                    out[x * 16 + z] = (byte) rules.indexOf(weights.getRandom(random.at(x, 0, z)).get());
                }
            }
            return out;
        }

        /**
         * Column scope: the result is the same for every y in a column.
         */
        @Override
        public Ir.Scope scope() {
            return Ir.Scope.COLUMN;
        }

        @Override
        public boolean positional() {
            return true;
        }
    }
}
