package dev.milemex.generatoraccelerator2.mixin.join;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.join.JoinWait;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@code JoinWait} decide whether the area around the player's spawn
 * position is ready, given the result of the vanilla load future check.
 */
@Mixin(targets = "net.minecraft.server.network.config.PrepareSpawnTask$Preparing")
public abstract class PrepareSpawnJoinMixin {
    
    @Shadow @Final private ServerLevel spawnLevel;
    
    /**
     * Only the second isDone() call in tick is wrapped (ordinal counts from zero). The first call
     * keeps its vanilla result.
     */
    @WrapOperation(
        method = "tick",
        at = @At(value = "INVOKE",
                 target = "Ljava/util/concurrent/CompletableFuture;isDone()Z",
                 
                 // the second isDone() check in tick
                 ordinal = 1))
    private boolean ga2$areaReady(CompletableFuture<?> load, Operation<Boolean> original,
            @Local net.minecraft.world.phys.Vec3 spawnPosition) {
            // The vanilla load check is evaluated before JoinWait is asked. Whatever JoinWait
            // returns replaces it as the readiness answer.
            return JoinWait.playerAreaReady(spawnLevel, spawnPosition, original.call(load));
    }
}
