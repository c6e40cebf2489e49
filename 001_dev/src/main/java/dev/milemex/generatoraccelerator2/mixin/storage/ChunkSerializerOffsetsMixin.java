/*
 * When PostProcessingTags is enabled, the chunk serializer's packing of post-processing offsets is
 * cancelled at its start. Its ListTag result is replaced by PostProcessingTags.pack applied to the
 * same ShortList array; otherwise the original packing runs unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.PostProcessingTags;

import it.unimi.dsi.fastutil.shorts.ShortList;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Packs the post-processing offset lists with PostProcessingTags when it is enabled.
 */
@Mixin(value = ChunkSerializer.class, priority = 5000)
public abstract class ChunkSerializerOffsetsMixin {
    @Inject(method = "packOffsets", at = @At("HEAD"), cancellable = true)
    private static void ga2$packOffsets(ShortList[] lists, CallbackInfoReturnable<ListTag> cir) {
        // The enabled flag is read on every call, so a change takes effect at the next pack.
        if (PostProcessingTags.enabled()) cir.setReturnValue(PostProcessingTags.pack(lists));
    }
}
