/*
 * Tests whether a voxel shape fills the whole unit block by checking that its NOT_SAME join with
 * the full block is empty. The answer is kept in a byte flag on the shape through
 * ShapeFlags.Holder.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.ShapeFlags;
import dev.milemex.generatoraccelerator2.state.StateFast;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Caches the full-block test on the shape itself.
 *
 * <p>The shape's flag holds 0 when not computed yet, 1 for a full block and
 * 2 otherwise.
 */
@Mixin(value = Block.class, priority = 5000)
public abstract class FullBlockShapeMixin {

    @Unique private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("state.fullBlockShape");

    @Unique
    private static boolean ga2$isShapeFullBlock(VoxelShape shape) {
        ShapeFlags.Holder holder = (ShapeFlags.Holder) shape;
        byte cached = holder.ga2$full();

        if (cached != 0) return cached == 1;

        boolean full = !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);

        // The result is returned either way but stored only while the feature is on and the hook
        // allows it, so calls made with caching off recompute. A flag stored earlier is still read
        // after the feature is turned off.
        if (StateFast.ENABLED && GA2$HOOK.allowed()) {
            holder.ga2$setFull(full ? (byte) 1 : (byte) 2);
        }

        return full;
    }

}
