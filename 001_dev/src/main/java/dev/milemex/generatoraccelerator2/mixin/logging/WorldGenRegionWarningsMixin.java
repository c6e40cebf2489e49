package dev.milemex.generatoraccelerator2.mixin.logging;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.logging.RepeatedWarnings;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * ga2 repeated-warning suppression — worldgen warnings in {@link WorldGenRegion}.
 *
 * <ul>
 *   <li>The far-chunk write message in {@code ensureCanWrite}, reported per generating
 *       source.</li>
 *   <li>The missing block entity warning in {@code getBlockEntity}, reported per block
 *       and generating source.</li>
 * </ul>
 *
 * <p>{@code require = 0}: a missing log call must not fail the load.
 */
@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionWarningsMixin {

    @Shadow
    private Supplier<String> currentlyGenerating;

    @Shadow
    @Final
    private ChunkStep generatingStep;

    @WrapOperation(method = "ensureCanWrite",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/util/Util;logAndPauseIfInIde(Ljava/lang/String;)V"),
                   require = 0)
    private void ga2$farWriteOnce(final String message, final Operation<Void> original) {
        // fall back to the step's target status when nothing is named as generating
        final String generating = RepeatedWarnings.generating(this.currentlyGenerating);
        // Without a named source, warnings from one chunk status share a key, for example "status
        // features".
        final String source = generating != null ? generating : "status " + this.generatingStep.targetStatus().getName();

        switch (RepeatedWarnings.decide(RepeatedWarnings.Kind.FAR_WRITE, source)) {
            case LOG -> original.call(message);
            // Passed as an argument to "{}" so that braces in the message are printed literally.
            case DEBUG -> RepeatedWarnings.debug("{}", message);
            default -> {
            }
        }
    }

    @WrapOperation(method = "getBlockEntity",
                   at = @At(value = "INVOKE",
                            target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;)V"),
                   require = 0)
    private void ga2$missingBlockEntityOnce(final Logger logger, final String format, final Object pos,
                                            final Operation<Void> original,
                                            @Local final BlockState state) {
        // The same helper as in ensureCanWrite, so both warnings use one notion of the generating
        // source.
        final String generating = RepeatedWarnings.generating(this.currentlyGenerating);

        // source is the block id, plus what is generating when known
        final String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        // Example key: "minecraft:chest in <generating>", or just "minecraft:chest" when nothing
        // is named; the same block under different sources is judged separately.
        final String source = generating != null ? block + " in " + generating : block;

        switch (RepeatedWarnings.decide(RepeatedWarnings.Kind.MISSING_BLOCK_ENTITY, source)) {
            // The position argument goes through unchanged whether the warning is logged or sent
            // to debug.
            case LOG -> original.call(logger, format, pos);
            case DEBUG -> RepeatedWarnings.debug(format, pos);
            default -> {
            }
        }
    }
}
