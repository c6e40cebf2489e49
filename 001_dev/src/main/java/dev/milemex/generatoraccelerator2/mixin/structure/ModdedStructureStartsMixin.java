package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.structure.ModdedStructures;

import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3449;
import net.minecraft.class_3485;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_6880;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Generates structure starts one at a time for structures that {@link ModdedStructures} assigns
 * a lock to; all others generate without locking.
 */
@Mixin(class_2794.class)
public abstract class ModdedStructureStartsMixin {

    /**
     * require = 0 lets the mixin apply without error when this call is absent, in which case
     * starts are generated with no locking.
     */
    @WrapOperation(
            method = "method_41044",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_3195;method_41614(Lnet/minecraft/class_5455;"
                            + "Lnet/minecraft/class_2794;Lnet/minecraft/class_1966;"
                            + "Lnet/minecraft/class_7138;Lnet/minecraft/class_3485;J"
                            + "Lnet/minecraft/class_1923;ILnet/minecraft/class_5539;"
                            + "Ljava/util/function/Predicate;)Lnet/minecraft/class_3449;"),
            require = 0)
    private class_3449 ga2$oneAtATime(class_3195 structure, class_5455 access,
                                      class_2794 generator, class_1966 biomes,
                                      class_7138 random, class_3485 templates, long seed,
                                      class_1923 pos, int references, class_5539 heights,
                                      Predicate<class_6880<class_1959>> biomeTest,
                                      Operation<class_3449> original) {
        // A null lock means the structure was given no lock and runs concurrently; otherwise every
        // start of structures sharing that lock object is serialized.
        Object lock = ModdedStructures.lock(structure);
        if (lock == null) {
            return original.call(structure, access, generator, biomes, random, templates, seed,
                    pos, references, heights, biomeTest);
        }
        synchronized (lock) {
            return original.call(structure, access, generator, biomes, random, templates, seed,
                    pos, references, heights, biomeTest);
        }
    }
}
