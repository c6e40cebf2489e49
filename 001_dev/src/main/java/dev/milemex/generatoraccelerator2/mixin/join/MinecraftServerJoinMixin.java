/*
 * Watches the server's initial spawn setup and reports it to JoinWait without changing its
 * outcome. The wrapped findSpawnPosition call passes each sampled position on together with the
 * level argument of setInitialSpawn. The RETURN hook then signals completion. As a result, every
 * candidate report comes before the spawnFound call of the same setup.
 */
package dev.milemex.generatoraccelerator2.mixin.join;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.join.JoinWait;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the spawn search to {@code JoinWait}: the candidate returned by
 * {@code findSpawnPosition} while the initial spawn is being set, and the end
 * of {@code setInitialSpawn}.
 */
@Mixin(value = MinecraftServer.class, priority = 5000)
public abstract class MinecraftServerJoinMixin {

    @WrapOperation(
            method = "setInitialSpawn",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Climate$Sampler;findSpawnPosition()Lnet/minecraft/core/BlockPos;"))
    private static BlockPos ga2$spawnCandidate(Climate.Sampler sampler, Operation<BlockPos> original,
                                               @Local(argsOnly = true) ServerLevel level) {
        BlockPos candidate = original.call(sampler);
        // The candidate is reported before setInitialSpawn continues with it.
        JoinWait.spawnCandidate(level, candidate);
        return candidate;
    }

    /**
     * RETURN matches each return instruction, so this runs on every normal exit of
     * setInitialSpawn, but not when it throws.
     */
    @Inject(method = "setInitialSpawn", at = @At("RETURN"))
    private static void ga2$spawnFound(ServerLevel level, ServerLevelData settings, boolean withBonusChest,
                                       boolean debugWorld, LevelLoadListener levelLoadListener,
                                       CallbackInfo ci) {
        JoinWait.spawnFound();
    }
}
