/*
 * Exposes BeehiveDecorator's private probability field and its two private static direction
 * constants through Mixin accessors, so other code can read them without reflection.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.feature.treedecorators.BeehiveDecorator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads {@link BeehiveDecorator}'s private config and direction constants.
 */
@Mixin(BeehiveDecorator.class)
public interface BeehiveDecoratorAccessor {
    @Accessor("probability")
    float ga2$probability();

    @Accessor("WORLDGEN_FACING")
    static Direction ga2$worldgenFacing() {
        // Mixin replaces this body with the static field read, so it runs only if the accessor was
        // never applied.
        throw new AssertionError();
    }

    @Accessor("SPAWN_DIRECTIONS")
    static Direction[] ga2$spawnDirections() {
        throw new AssertionError();
    }
}
