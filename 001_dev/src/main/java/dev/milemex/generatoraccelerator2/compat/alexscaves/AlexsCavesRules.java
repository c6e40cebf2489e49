/*
 * Lowers Alex's Caves' biome surface condition into GA2's surface IR, but only when the bytecode
 * of its test and apply methods matches known fingerprints and every reflective handle resolves;
 * otherwise the condition is left to run as an object. lower recognises the source by class name,
 * reads its rarity offset, and combines a Y limit with a Column check. Column.test repeats the
 * mod's lookup: overworld only, a recorded seed, the rare-biome quad's offset, the biome at the
 * block, and that biome's configured offset. registerBiomeAnswers separately holds biome answers
 * back until the mod's seed and biome map are initialised.
 */
package dev.milemex.generatoraccelerator2.compat.alexscaves;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.biome.BiomeAnswers;
import dev.milemex.generatoraccelerator2.compat.CodeShape;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.surface.compile.Ir;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceEval;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceExtern;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;

import org.slf4j.Logger;

/**
 * Recognises the biome surface condition Alex's Caves adds and lowers it to a per-column check that asks
 * Alex's Caves' rare biome layout directly.
 */
public final class AlexsCavesRules {

    private static final Logger LOGGER = Ga2Log.get("Surface");

    static final String SOURCE =
            "com.github.alexmodguy.alexscaves.server.level.surface.ACSurfaceRuleConditionRegistry"
                    + "$ACBiomeConditionSource";
    /**
     * Binary name of a local class declared inside SOURCE; its test method is the one
     * fingerprinted.
     */
    static final String CONDITION = SOURCE + "$1ACBiomeCondition";

    /**
     * Compared in codeKnown; any change to either method body disables lowering.
     */
    private static final String TEST_FINGERPRINT = "e32a18f8c8e7e57f";
    private static final String APPLY_FINGERPRINT = "9fbe2adce3cfb3f4";

    // Highest block Y the condition is allowed at.
    private static final int MAX_Y = 50;

    /**
     * Written only by setUp and read by every Column; register installs the lowering only after
     * setUp returns true, so Column never sees them null.
     */
    private static MethodHandle getDimension;
    private static MethodHandle getSeed;
    private static MethodHandle getRareBiomeInfoForQuad;
    private static MethodHandle getRareBiomeOffsetId;
    private static MethodHandle getACBiomeForPosition;
    private static MethodHandle getBiomesSnapshot;
    private static MethodHandle getRarityOffset;

    private AlexsCavesRules() {}

    public static void register() {
        // Short-circuits, so the handles are only looked up when the code shape is known.
        if (!codeKnown() || !setUp()) {
            return;
        }
        // The cast picks the CondLowering form for the method reference.
        SurfaceExtern.register((SurfaceExtern.CondLowering) AlexsCavesRules::lower);
    }

    /**
     * Makes biome answers wait until Alex's Caves has its seed and biome map, and lets the lookups its biome
     * source mixin covers be kept.
     */
    public static void registerBiomeAnswers() {
        Class<?> seed = Reflect.type("com.github.alexmodguy.alexscaves.server.level.biome.ACWorldSeedHolder");
        Class<?> map = Reflect.type("com.github.alexmodguy.alexscaves.server.level.biome.ACBiomeMapHolder");
        // Without both holders, biome answers are neither gated nor kept.
        if (seed == null || map == null) {
            return;
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle seedReady = lookup.findStatic(seed, "isInitialized", MethodType.methodType(boolean.class));
            MethodHandle mapReady = lookup.findStatic(map, "isInitialized", MethodType.methodType(boolean.class));
            // Both holders must report initialised; a throwing check counts as not ready.
            BiomeAnswers.requireReady(() -> {
                try {
                    return (boolean) seedReady.invokeExact() && (boolean) mapReady.invokeExact();
                } catch (Throwable t) {
                    return false;
                }
            });
            // Registered only after the readiness gate is in place; its supplier always reports
            // success.
            CompatAdapters.register("biomes.regionAnswers", AlexsCavesMixins.BIOME_SOURCE, () -> true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A lookup failure leaves both the gate and the adapter unregistered.
            LOGGER.info("Alex's Caves biome lookup: {} -> biomes outside a region looked up each time",
                    e.toString());
        }
    }

    /**
     * Whether the condition's test and apply methods are exactly the code this was written against; otherwise
     * the condition runs as an object.
     */
    private static boolean codeKnown() {
        // Fingerprints are taken from the method body found by name and descriptor.
        String test = CodeShape.fingerprint(CodeShape.method(CodeShape.classNode(CONDITION), "test", "()Z"));
        String apply = CodeShape.fingerprint(CodeShape.method(CodeShape.classNode(SOURCE), "apply",
                "(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)"
                        + "Lnet/minecraft/world/level/levelgen/SurfaceRules$Condition;"));
        // Both must match; a change in either one falls back to object evaluation.
        if (test.equals(TEST_FINGERPRINT) && apply.equals(APPLY_FINGERPRINT)) {
            return true;
        }
        LOGGER.info("Alex's Caves biome surface condition: unknown code (test {}, apply {}) -> runs as an object",
                test, apply);
        return false;
    }

    private static boolean setUp() {
        Class<?> seedHolder =
                Reflect.type("com.github.alexmodguy.alexscaves.server.level.biome.ACWorldSeedHolder");
        Class<?> rarity =
                Reflect.type("com.github.alexmodguy.alexscaves.server.level.biome.ACBiomeRarity");
        Class<?> info = Reflect.type(
                "com.github.alexmodguy.alexscaves.server.misc.VoronoiGenerator$VoronoiInfo");
        Class<?> config =
                Reflect.type("com.github.alexmodguy.alexscaves.server.config.BiomeGenerationConfig");
        Class<?> instance = Reflect.type(
                "com.github.alexmodguy.alexscaves.server.config.BiomeGenerationNoiseCondition");
        // A missing class returns false without logging, unlike a failed lookup below.
        if (seedHolder == null || rarity == null || info == null || config == null || instance == null) {
            return false;
        }

        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            getDimension = lookup.findStatic(seedHolder, "getDimension", MethodType.methodType(ResourceKey.class));
            getSeed = lookup.findStatic(seedHolder, "getSeed", MethodType.methodType(long.class));
            // asType widens the VoronoiInfo return to Object, so Column can call invokeExact
            // without that type at compile time.
            getRareBiomeInfoForQuad = lookup.findStatic(rarity, "getRareBiomeInfoForQuad",
                    MethodType.methodType(info, long.class, int.class, int.class))
                    .asType(MethodType.methodType(Object.class, long.class, int.class, int.class));
            getRareBiomeOffsetId = lookup.findStatic(rarity, "getRareBiomeOffsetId",
                    MethodType.methodType(int.class, info))
                    .asType(MethodType.methodType(int.class, Object.class));
            getACBiomeForPosition = lookup.findStatic(rarity, "getACBiomeForPosition",
                    MethodType.methodType(ResourceKey.class, long.class, int.class, int.class));
            getBiomesSnapshot = lookup.findStatic(config, "getBiomesSnapshot", MethodType.methodType(Map.class));
            // For a virtual handle the receiver is the first parameter, here retyped to Object.
            getRarityOffset = lookup.findVirtual(instance, "getRarityOffset", MethodType.methodType(int.class))
                    .asType(MethodType.methodType(int.class, Object.class));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.info("Alex's Caves biome surface condition: {} -> runs as an object", e.toString());
            return false;
        }
    }

    /**
     * Returns null when the source is not Alex's Caves' condition or its offset cannot be read.
     */
    static Ir.Cond lower(SurfaceRules.ConditionSource source, SurfaceExtern.Context ctx) {
        if (!source.getClass().getName().equals(SOURCE)) {
            return null;
        }
        // Reads the field by name; a null or non-Integer value means the source is not lowered.
        Object offset = Reflect.field(source, SOURCE, "rarityOffset");
        if (!(offset instanceof Integer rarityOffset)) {
            return null;
        }
        // yBlockCheck with multiplier 0 holds when Y ≥ 51, so its negation keeps Y ≤ 50: Y 50
        // passes, Y 51 fails.
        Ir.Cond below = ctx.cond(SurfaceRules.not(SurfaceRules.yBlockCheck(VerticalAnchor.absolute(51), 0)));
        // Both the Y limit and the column check must hold.
        return ctx.all(List.of(below, ctx.extern(new Column(rarityOffset))));
    }

    private static final class Column implements SurfaceExtern.Cond {

        /**
         * Rarity offset taken from the condition source when it was lowered.
         */
        private final int offset;

        Column(int offset) {
            this.offset = offset;
        }

        @Override
        public boolean test(SurfaceEval s) {
            try {
                // invokeExact needs the exact ResourceKey cast; any dimension other than the
                // overworld fails.
                if (!Level.OVERWORLD.equals((ResourceKey<?>) getDimension.invokeExact())) {
                    return false;
                }
                long seed = (long) getSeed.invokeExact();
                if (seed == 0L) {
                    // No world seed recorded by Alex's Caves yet.
                    return false;
                }
                // Shifting by 2 gives quart coordinates with floor rounding, so blockX -5 becomes
                // -2 and blockX 7 becomes 1; the int casts match the handle's parameter types.
                Object info = getRareBiomeInfoForQuad.invokeExact(seed, (int) (s.blockX >> 2), (int) (s.blockZ >> 2));
                // A quad with no rare-biome info, or with a different offset id, rejects the
                // column.
                if (info == null || (int) getRareBiomeOffsetId.invokeExact(info) != offset) {
                    return false;
                }
                // Full block coordinates here, not the quart ones used for the quad lookup.
                ResourceKey<?> biome = (ResourceKey<?>) getACBiomeForPosition.invokeExact(
                        seed, (int) s.blockX, (int) s.blockZ);
                if (biome == null) {
                    // No Alex's Caves biome at this position.
                    return false;
                }
                // Snapshot keyed by biome key; a biome missing from it rejects the column.
                Map<?, ?> byBiome = (Map<?, ?>) getBiomesSnapshot.invokeExact();
                Object instance = byBiome.get(biome);
                // The biome's own rarity offset has to match the condition's as well.
                return instance != null && (int) getRarityOffset.invokeExact(instance) == offset;
            } catch (Throwable t) {
                // Failures are rethrown unchecked instead of answering false.
                throw Reflect.unchecked(t);
            }
        }

        @Override
        public Ir.Scope scope() {
            // test reads only the column's x and z from s, plus the mod's own global state.
            return Ir.Scope.COLUMN;
        }

        // The answer depends on the column's x and z.
        @Override
        public boolean positional() {
            return true;
        }
    }
}
