/*
 * Wraps the first two three-argument Logger.warn calls in promotePendingBlockEntity so that
 * neither logs directly. Each wrapper turns its block-state argument into a key and passes the
 * kind, the key and the original call to ga2$warn. ga2$warn asks RepeatedWarnings for a verdict,
 * then runs the original warn, writes the message to debug or drops it.
 */
package dev.milemex.generatoraccelerator2.mixin.logging;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.logging.RepeatedWarnings;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * ga2 repeated-warning suppression — the warnings in {@link LevelChunk}'s
 * {@code promotePendingBlockEntity}.
 *
 * <p>{@link RepeatedWarnings} decides per block whether a warning is logged, sent to debug
 * or dropped.
 *
 * <p>{@code require = 0}: a missing log call must not fail the load.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkWarningsMixin {

    /**
     * ordinal 0 is the first matching warn call in the method, and its arguments arrive as
     * (position, state).
     */
    @WrapOperation(method = "promotePendingBlockEntity",
                   at = @At(value = "INVOKE",
                            target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V",
                            ordinal = 0),
                   require = 0)
    private void ga2$dummyOnce(final Logger logger, final String message, final Object pos, final Object state,
                               final Operation<Void> original) {
        ga2$warn(RepeatedWarnings.Kind.DUMMY_BLOCK_ENTITY, ga2$block(state), logger, message, pos, state, original);
    }

    /**
     * ordinal 1 is the second matching call, whose arguments arrive in the reverse order, (state,
     * position), so the state is still what goes to ga2$block.
     */
    @WrapOperation(method = "promotePendingBlockEntity",
                   at = @At(value = "INVOKE",
                            target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V",
                            ordinal = 1),
                   require = 0)
    private void ga2$failedOnce(final Logger logger, final String message, final Object state, final Object pos,
                                final Operation<Void> original) {
        // first and second keep the call's own order, so the original warn receives its arguments
        // unchanged.
        ga2$warn(RepeatedWarnings.Kind.FAILED_BLOCK_ENTITY, ga2$block(state), logger, message, state, pos,
                 original);
    }

    @Unique
    private static void ga2$warn(final RepeatedWarnings.Kind kind, final String block, final Logger logger,
                                 final String message, final Object first, final Object second,
                                 final Operation<Void> original) {
        // Any verdict other than LOG or DEBUG falls to default, so the warning is dropped and the
        // original call never runs.
        switch (RepeatedWarnings.decide(kind, block)) {
            case LOG -> original.call(logger, message, first, second);
            case DEBUG -> RepeatedWarnings.debug(message, first, second);
            default -> {
            }
        }
    }

    @Unique
    private static String ga2$block(final Object state) {
        // A BlockState becomes its block's registry id, so every state of one block shares a key,
        // such as "minecraft:chest". Anything else goes through String.valueOf, which gives "null"
        // for null.
        return state instanceof BlockState blockState
                ? BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString()
                : String.valueOf(state);
    }
}
