/*
 * Lets FossilProbe veto a nether fossil's search for a generation point before it runs. The
 * structure itself, its height provider and the generation context are passed in. A true answer
 * ends the search with an empty result.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.FossilProbe;

import java.util.Optional;

import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.NetherFossilStructure;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Returns no generation point early when {@link FossilProbe} says the attempt should be skipped. */
@Mixin(value = NetherFossilStructure.class, priority = 5000)
public abstract class NetherFossilStructureMixin {
    /**
     * Shadow of the target's height provider field, read only to hand it to FossilProbe.skip.
     */
    @Shadow @Final
    public HeightProvider height;

    /**
     * Cancellable so an empty Optional can be returned before any of the original work runs.
     */
    @Inject(method = "findGenerationPoint", at = @At("HEAD"), cancellable = true)
    private void ga2$skipWithoutBiome(
            Structure.GenerationContext context,
            CallbackInfoReturnable<Optional<Structure.GenerationStub>> callback
    ) {
        if (FossilProbe.skip((Structure) (Object) this, height, context)) {
            // An empty Optional means no generation stub, so this attempt yields no structure
            // here.
            callback.setReturnValue(Optional.empty());
        }
    }
}
