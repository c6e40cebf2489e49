package dev.milemex.generatoraccelerator2.compat.yungscavebiomes;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.reflect.Field;

/**
 * Lets the accelerated noise paths run alongside YUNG's Cave Biomes' marble caves
 * NoiseChunk mixin when marble caves are turned off in its config.
 */
public final class YungsCaveBiomesNoise {
    private static final String COMMON = "com.yungnickyoung.minecraft.yungscavebiomes.YungsCaveBiomesCommon";

    private YungsCaveBiomesNoise() {
    }

    /**
     * Both the density path and the GPU noise path share one condition, so either runs beside the
     * mixin only while marble caves are off.
     */
    public static void register() {
        CompatAdapters.register("noise.finalDensity",
            "com.yungnickyoung.minecraft.yungscavebiomes.mixin.marble_caves.NoiseChunkMixin",
            YungsCaveBiomesNoise::marbleCavesOff);
        CompatAdapters.register("gpu.noise",
            "com.yungnickyoung.minecraft.yungscavebiomes.mixin.marble_caves.NoiseChunkMixin",
            YungsCaveBiomesNoise::marbleCavesOff);
    }

    /** True only if the boolean flag exists and is off, not merely if the field is present. */
    private static boolean marbleCavesOff() {
        Class<?> common = Reflect.type(COMMON);
        // Mod class not loadable: report not-off, so the adapters stay inactive.
        if (common == null) {
            return false;
        }
        try {
            Field enabled = common.getField("MARBLE_CAVES_ENABLED");
            // A non-boolean field of that name counts as not-off rather than failing.
            return enabled.getType() == boolean.class && !enabled.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Missing field, access failure or a non-static field all fall back to not-off.
            return false;
        }
    }
}
