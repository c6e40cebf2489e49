/*
 * Invoker interface that lets other code call Structure's non-public static isValidBiome with a
 * stub and a context.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches a structure's biome test. */
@Mixin(Structure.class)
public interface StructureInvoker {
    @Invoker("isValidBiome") static boolean ga2$isValidBiome(Structure.GenerationStub stub, Structure.GenerationContext context) {
        // Never reached, because Mixin replaces this body with a call to the target method.
        throw new AssertionError();
    }

}
