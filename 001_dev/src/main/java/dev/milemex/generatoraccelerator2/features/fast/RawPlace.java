/*
 * Routes ore, simple block, multiface growth and spring features to their fast placers. The
 * feature class is classified once and cached; each call then checks the level and several global
 * and per-kind switches. A null result means the fast path declined and the caller runs vanilla. A
 * Boolean result is the outcome of the write check plus the fast placement.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.MultifaceGrowthFeature;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.MultifaceGrowthConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;

/**
 * Fast entry point for ore, simple block, multiface growth and spring features placed on a
 * plain {@link Ga2Region}.
 */
public final class RawPlace {

    private RawPlace() {}

    /**
     * Global switch named featureEntry; if it disallows, every feature falls back to vanilla.
     */
    private static final FeatureTargets.Hook ENTRY = FeatureTargets.hook("featureEntry");

    /**
     * Kind codes cached per class; zero means no fast path.
     */
    private static final int NONE = 0;
    private static final int ORE = 1;
    private static final int SIMPLE_BLOCK = 2;
    private static final int MULTIFACE = 3;
    private static final int SPRING = 4;

    // feature kind per class, memoized
    private static final ClassValue<Integer> KIND = new ClassValue<>() {
        @Override
        protected Integer computeValue(Class<?> type) {
            if (OreFeature.class.isAssignableFrom(type)
                    && ModdedFeatures.fastPath(type, OreFeature.class)) return ORE;
            if (SimpleBlockFeature.class.isAssignableFrom(type)
                    && ModdedFeatures.fastPath(type, SimpleBlockFeature.class)) return SIMPLE_BLOCK;
            if (MultifaceGrowthFeature.class.isAssignableFrom(type)
                    && ModdedFeatures.fastPath(type, MultifaceGrowthFeature.class)) return MULTIFACE;
            if (SpringFeature.class.isAssignableFrom(type)
                    && ModdedFeatures.fastPath(type, SpringFeature.class)) return SPRING;
            return NONE;
        }
    };

    /**
     * {@code null}: not handled, the caller runs vanilla. Otherwise the fast path's
     * placement result.
     */
    public static Boolean place(Feature<?> feature, FeatureConfiguration config, WorldGenLevel level,
            RandomSource random, BlockPos origin) {
        int kind = KIND.get(feature.getClass());
        if (kind == NONE) return null;
        // Only a plain Ga2Region qualifies; any other level, or disabled hooks, returns null
        // before any per-kind check.
        if (!(level instanceof Ga2Region region) || !region.ga2$plain() || !FeatureHooks.enabled()
                || !ENTRY.allowed()) {
            return null;
        }
        return switch (kind) {
            case ORE -> {
                // Ore also falls back when FeatureWraps vetoes this configuration.
                if (!FeaturesCompat.ORE.allowed() || FeatureWraps.oreVetoed(config)) yield null;
                // If ensureCanWrite fails, the result is false, not null: the caller gets a
                // finished failed placement and vanilla is not run.
                yield level.ensureCanWrite(origin)
                        && OreFast.place(random, origin, (OreConfiguration) config, region);
            }
            case SIMPLE_BLOCK -> {
                // While a simple block wrap is installed in FeatureWraps, this kind always falls
                // back to vanilla.
                if (!FeaturesCompat.SIMPLE_BLOCK.allowed() || FeatureWraps.simpleBlock != null) yield null;
                yield level.ensureCanWrite(origin)
                        && SmallFeatures.simpleBlock(feature, null, (SimpleBlockConfiguration) config,
                                level, random, origin, region);
            }
            case MULTIFACE -> {
                if (!FeaturesCompat.MULTIFACE.allowed()) yield null;
                yield level.ensureCanWrite(origin)
                        && SmallFeatures.multiface((MultifaceGrowthConfiguration) config, level, random,
                                origin, region);
            }
            // Only SPRING can reach here, because NONE returned earlier and the other three kinds
            // have their own cases; the spring placer takes no random source.
            default -> {
                if (!FeaturesCompat.SPRING.allowed()) yield null;
                yield level.ensureCanWrite(origin)
                        && SmallFeatures.spring((SpringConfiguration) config, level, origin, region);
            }
        };
    }
}
