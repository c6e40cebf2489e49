/*
 * Wraps the Stream.toArray call inside SerializableChunkData.copyOf so the array is built while
 * the chunk's post-processing lists are locked. Writers that synchronize on those same list
 * objects cannot add entries during the copy.
 */
package dev.milemex.generatoraccelerator2.compat.c2me.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.compat.c2me.PostProcessingLocks;

import java.util.function.IntFunction;
import java.util.stream.Stream;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Takes the chunk's post-processing lists' locks while copying them out of the chunk.
 */
@Mixin(SerializableChunkData.class)
public abstract class ChunkDataPostProcessingMixin {

  /**
   * require = 0 lets this injection match no call without failing, and copyOf then runs without
   * the locks.
   */
  @WrapOperation(
      method = "copyOf",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Ljava/util/stream/Stream;toArray(Ljava/util/function/IntFunction;)[Ljava/lang/Object;"),
      require = 0)
  private static Object[] ga2$copyLocked(
      Stream<?> stream,
      IntFunction<?> generator,
      Operation<Object[]> original,
      @Local(argsOnly = true) ChunkAccess chunk) {
    // pack nests one synchronized block per non-null list, in array order, and calls the original
    // toArray innermost.
    return PostProcessingLocks.pack(
        chunk.getPostProcessing(), () -> original.call((Object) stream, (Object) generator));
  }
}
