/*
 * register hands CompatAdapters a setUp callback under the ore compat key and the Copenhagen mixin
 * name. setUp finds owo's Maldenhagen.isOnCopium through reflection, and if it succeeds, installs
 * FeatureWraps.oreVeto. The veto is a function that answers true when isOnCopium reports the block
 * of any target state of the configuration. Each answer is stored in a weak-keyed map so it is
 * worked out only once per configuration.
 */
package dev.milemex.generatoraccelerator2.compat.owo;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * Vetoes the ore fast path for ore configurations with a target block that
 * owo's {@code Maldenhagen.isOnCopium} reports; results are cached per
 * configuration.
 */
public final class OwoOres {

    private OwoOres() { }

    /**
     * Weak keys let a configuration drop out of the cache once nothing else holds it. Guava's
     * weakKeys compares keys by identity, so two equal but separate configurations are cached
     * separately.
     */
    private static final ConcurrentMap<OreConfiguration, Boolean> VETOED =
            new MapMaker().weakKeys().makeMap();

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("ore"), OwoMixins.COPENHAGEN, OwoOres::setUp);
    }

    /**
     * Returns false without setting oreVeto if the class or method can't be found or linked, and
     * returns true once the veto is installed.
     */
    private static boolean setUp() {
        try {
            // Passing true runs Maldenhagen's static initializer here. If that initializer fails,
            // the resulting LinkageError is caught below.
            Class<?> maldenhagen = Class.forName("io.wispforest.owo.util.Maldenhagen", true,
                    OwoOres.class.getClassLoader());
            MethodHandle copium = MethodHandles.publicLookup().findStatic(maldenhagen, "isOnCopium",
                    MethodType.methodType(boolean.class, Block.class));
            FeatureWraps.oreVeto = config -> {
                // The get and the later put are not atomic. Two threads may both compute the same
                // configuration, and the later put wins.
                Boolean known = VETOED.get(config);
                if (known == null) {
                    boolean any = false;
                    try {
                        for (OreConfiguration.TargetBlockState target : config.targetStates) {
                            // Stops at the first block that is reported, so with two targets where
                            // only the first block counts, the veto is true after one call. A
                            // configuration with no targets gives false and keeps the fast path.
                            if ((boolean) copium.invoke((Block) target.state.getBlock())) {
                                any = true;
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure during the check falls back to vanilla placement.
                        any = true;
                    }
                    // A result forced to true by a caught failure is cached too, so that
                    // configuration keeps vanilla placement without being checked again.
                    known = any;
                    VETOED.put(config, known);
                }
                return known;
            };
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }
}
