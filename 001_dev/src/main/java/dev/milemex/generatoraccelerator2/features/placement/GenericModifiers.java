/*
 * Decides whether placement modifiers may use the generic filter and repeat paths. Filters depend
 * only on the named hook. Repeats also need the modifier class to inherit RepeatingPlacement's
 * getPositions unchanged, which is checked once per class and cached.
 */
package dev.milemex.generatoraccelerator2.features.placement;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.platform.Names;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.RepeatingPlacement;

/**
 * Whether placement modifiers may take the generic filter and repeat paths.
 */
public final class GenericModifiers {
    private GenericModifiers() {}

    /**
     * The name is built from the owner, name and descriptor, so that the getMethod lookup below
     * uses the name returned here.
     */
    private static final String GET_POSITIONS = Names.runtimeMethod(
            "net/minecraft/world/level/levelgen/placement/RepeatingPlacement",
            "getPositions",
            "(Lnet/minecraft/world/level/levelgen/placement/PlacementContext;"
                    + "Lnet/minecraft/util/RandomSource;"
                    + "Lnet/minecraft/core/BlockPos;)Ljava/util/stream/Stream;");

    /** true when the class inherits RepeatingPlacement's getPositions unchanged */
    private static final ClassValue<Boolean> KEEPS_REPEAT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also finds inherited public methods, so the declaring class is
                // RepeatingPlacement only when no subclass along the chain overrides it.
                return type.getMethod(GET_POSITIONS, PlacementContext.class, RandomSource.class,
                        BlockPos.class).getDeclaringClass() == RepeatingPlacement.class;
            } catch (NoSuchMethodException | LinkageError e) {
                // A class whose method cannot be found or linked is treated as overriding, so it
                // is not eligible.
                return false;
            }
        }
    };

    private static final FeatureTargets.Hook FILTERS = FeatureTargets.hook("placementFilters");
    private static final FeatureTargets.Hook REPEATS = FeatureTargets.hook("placementRepeats");

    public static boolean filters() {
        return FILTERS.allowed();
    }

    public static boolean repeats(Class<?> type) {
        // The cached class check comes first, so REPEATS.allowed() is only consulted for classes
        // that keep the inherited getPositions.
        return KEEPS_REPEAT.get(type) && REPEATS.allowed();
    }
}
