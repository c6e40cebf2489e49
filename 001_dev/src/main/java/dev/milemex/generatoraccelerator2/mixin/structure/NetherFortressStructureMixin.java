/*
 * Wraps the static generatePieces of nether fortresses in a block synchronized on
 * StructureLocks.NETHER_FORTRESS, so fortress piece assembly runs on one thread at a time.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.structure.StructureLocks;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;

import org.spongepowered.asm.mixin.Mixin;

/** Lets only one nether fortress assemble its pieces at a time. */
@Mixin(NetherFortressStructure.class)
public abstract class NetherFortressStructureMixin {
    /**
     * Declared static to match the static target method.
     */
    @WrapMethod(method = "generatePieces")
    private static void ga2$oneAtATime(StructurePiecesBuilder builder, Structure.GenerationContext context,
            Operation<Void> original) {
        // If original throws, the exception propagates only after the monitor is released, because
        // synchronized unlocks on every exit.
        synchronized (StructureLocks.NETHER_FORTRESS) {
            original.call(builder, context);
        }
    }
}
