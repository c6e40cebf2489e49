/*
 * Keeps a per-section counter that grows on every block set and biome fill, so comparing two
 * readings of ga2$version tells whether the section may have changed in between.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.SectionVersion;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bumps a per-section version on block change ({@code setBlockState}) and
 * biome fill ({@code fillBiomesFromNoise}).
 */
@Mixin(LevelChunkSection.class)
public abstract class SectionVersionMixin implements SectionVersion {
    @Unique
    private long ga2$version;

    @Override
    public long ga2$version() {
        return ga2$version;
    }

    /**
     * Also hooks a method named ga2$setBlockState with the same parameters; since it runs at HEAD,
     * the bump happens even when the new state equals the old one.
     */
    @Inject(method = {
                    "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
                    "ga2$setBlockState"
            }, at = @At("HEAD"))
    private void ga2$blockChange(int x, int y, int z, BlockState state, boolean lock, CallbackInfoReturnable<BlockState> cir) {
        ga2$version++;
    }

    @Inject(method = "fillBiomesFromNoise", at = @At("HEAD"))
    private void ga2$biomeChange(CallbackInfo ci) {
        // Counts a whole biome fill as a single change.
        ga2$version++;
    }
}
