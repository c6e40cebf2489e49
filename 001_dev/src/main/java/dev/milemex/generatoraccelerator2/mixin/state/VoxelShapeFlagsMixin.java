/*
 * Adds a one-byte field to each VoxelShape, read and written through ShapeFlags.Holder, to hold
 * the value ShapeFlags caches for that shape.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.state.ShapeFlags;

import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Per-instance cache storage for the shape's full flag. */
@Mixin(VoxelShape.class)
public abstract class VoxelShapeFlagsMixin implements ShapeFlags.Holder {
    /**
     * Not volatile; holds 0 until ga2$setFull is first called.
     */
    @Unique private byte ga2$full;

    @Override
    public byte ga2$full() {
        return ga2$full;
    }

    @Override
    public void ga2$setFull(byte full) {
        ga2$full = full;
    }
}
