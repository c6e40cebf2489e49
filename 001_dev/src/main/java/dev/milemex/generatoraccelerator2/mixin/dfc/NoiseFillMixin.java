/*
 * Three hooks on one doFill call share one FillHeights value through a @Share local. The HEAD hook
 * creates it. The redirect sends each heightmap update into it. The RETURN hook finishes it. The
 * value is null when FillHeights.ENABLED is false at the start of the fill, and then every update
 * goes straight to the heightmap.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.milemex.generatoraccelerator2.dfc.runtime.FillHeights;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the {@code Heightmap.update} calls made during {@code NoiseBasedChunkGenerator.doFill}
 * through a {@link FillHeights} recorder when it is enabled, and finishes the recorder when the
 * fill returns. Falls through to a plain {@code Heightmap.update} call when no recorder is active.
 */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 5000)
public abstract class NoiseFillMixin {

    @Inject(method = "doFill", at = @At("HEAD"))
    private void ga2$beginHeights(Blender blender, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk, int minCellY, int cellCountY,
            CallbackInfoReturnable<ChunkAccess> cir,
            @Share("heights") LocalRef<FillHeights> heights) {
        // The flag is read once per fill; later hooks test only the shared value, so every update
        // within one fill takes the same path even if the flag changes partway.
        heights.set(FillHeights.ENABLED ? FillHeights.begin() : null);
    }

    @Redirect(method = "doFill", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/Heightmap;update(IIILnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean ga2$recordHeight(Heightmap heightmap, int x, int y, int z, BlockState state,
            @Share("heights") LocalRef<FillHeights> heights) {
        FillHeights h = heights.get();
        if (h == null) {
            // No recorder: behave exactly as the unredirected call, including its return value.
            return heightmap.update(x, y, z, state);
        }
        // The heightmap is passed both as itself and cast to FillHeights.Ga2Heightmap; the cast
        // throws ClassCastException if the heightmap does not implement that interface.
        h.update(heightmap, x, y, z, state, (FillHeights.Ga2Heightmap) heightmap);
        // Replaces the changed flag vanilla would return, so doFill sees every recorded update as
        // making no change.
        return false;
    }

    @Inject(method = "doFill", at = @At("RETURN"))
    private void ga2$finishHeights(Blender blender, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk, int minCellY, int cellCountY,
            CallbackInfoReturnable<ChunkAccess> cir,
            @Share("heights") LocalRef<FillHeights> heights) {
        FillHeights h = heights.get();
        // Runs only on a normal return from doFill, not when it throws; null means no recorder was
        // started at HEAD.
        if (h != null) {
            h.finish();
        }
    }
}
