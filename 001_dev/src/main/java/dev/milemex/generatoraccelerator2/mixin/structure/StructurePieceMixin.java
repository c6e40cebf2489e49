package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_5281;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Holds the block selector's monitor while a box is filled with it, so a selector shared
 * between threads is not used by two of them at once.
 */
@Mixin(class_3443.class)
public abstract class StructurePieceMixin {

    /**
     * The method descriptor is given in full, so this wraps only the overload that takes a block
     * selector.
     */
    @WrapMethod(method = "method_14938(Lnet/minecraft/class_5281;Lnet/minecraft/class_3341;"
            + "IIIIIIZLnet/minecraft/class_5819;Lnet/minecraft/class_3443$class_3444;)V")
    private void ga2$holdSelector(class_5281 level, class_3341 box,
                                  int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                  boolean alwaysReplace, class_5819 random,
                                  class_3443.class_3444 selector,
                                  Operation<Void> original) {
        // Locking on the selector object itself lets fills using different selectors run in
        // parallel.
        synchronized (selector) {
            original.call(level, box, minX, minY, minZ, maxX, maxY, maxZ, alwaysReplace, random,
                    selector);
        }
    }
}
