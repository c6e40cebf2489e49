/*
 * Stops single fluid blocks from being drawn when StillWater.hidden reports them as hidden. The
 * condition wraps the LiquidBlockRenderer.tesselate call inside
 * BlockRenderDispatcher.renderLiquid. Returning false skips only that call, and the rest of
 * renderLiquid runs as normal.
 */
package dev.milemex.generatoraccelerator2.mixin.fluid;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import dev.milemex.generatoraccelerator2.fluid.StillWater;

import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = BlockRenderDispatcher.class, priority = 5000)
public abstract class LiquidRenderCallMixin {

    /**
     * Because require is 0, Mixin raises no error if the tesselate call is not found in
     * renderLiquid. In that case no fluid is filtered.
     */
    @WrapWithCondition(
            method = "renderLiquid",
            at = {
                    @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/LiquidBlockRenderer;tesselate(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)V")
            },
            require = 0
    )
    private boolean ga2$drawShownWater(
            LiquidBlockRenderer renderer,
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer consumer,
            BlockState state,
            FluidState fluid
    ) {
        // True keeps the vanilla tesselate call. For hidden water this returns false, so no
        // vertices are written for that position.
        return !StillWater.hidden(level, pos, fluid);
    }
}
