/*
 * Wraps the generateBox overload that fills a box through a BlockSelector. The lock is taken on
 * the selector instance itself. Calls sharing a selector run one at a time; calls with different
 * selectors do not block each other.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Holds the block selector's monitor while a box is filled with it, so a selector shared
 * between threads is not used by two of them at once.
 */
@Mixin(StructurePiece.class)
public abstract class StructurePieceMixin {

    /**
     * WrapMethod surrounds the entire method body, so the monitor covers every block chosen and
     * placed for this box.
     */
    @WrapMethod(method = "generateBox(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/levelgen/structure/BoundingBox;"
            + "IIIIIIZLnet/minecraft/util/RandomSource;Lnet/minecraft/world/level/levelgen/structure/StructurePiece$BlockSelector;)V")
    private void ga2$holdSelector(WorldGenLevel level, BoundingBox box,
                                  int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                  boolean alwaysReplace, RandomSource random,
                                  StructurePiece.BlockSelector selector,
                                  Operation<Void> original) {
        synchronized (selector) {
            // All arguments, including the random source, pass through unchanged; only the locking
            // is added.
            original.call(level, box, minX, minY, minZ, maxX, maxY, maxZ, alwaysReplace, random,
                    selector);
        }
    }
}
