/*
 * Wraps the static generatePieces of strongholds in a block synchronized on
 * StructureLocks.STRONGHOLD, so only one thread at a time assembles stronghold pieces.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.structure.StructureLocks;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

import org.spongepowered.asm.mixin.Mixin;

/** Lets only one stronghold assemble its pieces at a time. */
@Mixin(StrongholdStructure.class)
public abstract class StrongholdStructureMixin {
    /**
     * The handler receives the original call as an Operation and runs it only while holding the
     * lock.
     */
    @WrapMethod(method = "generatePieces")
    private static void ga2$oneAtATime(StructurePiecesBuilder builder, Structure.GenerationContext context,
            Operation<Void> original) {
        // A single static lock object, so every stronghold waits for any other that is being
        // built.
        synchronized (StructureLocks.STRONGHOLD) {
            original.call(builder, context);
        }
    }
}
