/*
 * Serializes end city piece generation by running generatePieces inside a monitor on one shared
 * lock object from StructureLocks. Concurrent generation threads therefore build end city pieces
 * one after another.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.structure.StructureLocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.EndCityStructure;

import org.spongepowered.asm.mixin.Mixin;

/** Lets only one end city assemble its pieces at a time. */
@Mixin(EndCityStructure.class)
public abstract class EndCityStructureMixin {
    /**
     * WrapMethod wraps the whole call, and original runs the target method with the same
     * arguments.
     */
    @WrapMethod(method = "generatePieces")
    private void ga2$oneAtATime(StructurePiecesBuilder builder, BlockPos pos, Rotation rotation,
            Structure.GenerationContext context, Operation<Void> original) {
        // The lock is a single static object, so end cities in different chunks still wait on each
        // other.
        synchronized (StructureLocks.END_CITY) {
            original.call(builder, pos, rotation, context);
        }
    }
}
