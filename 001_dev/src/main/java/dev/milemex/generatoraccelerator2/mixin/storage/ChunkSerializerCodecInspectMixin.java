/*
 * Empty mixin on the chunk serializer at priority 5000; it adds nothing.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ChunkSerializer.class, priority = 5000)
public abstract class ChunkSerializerCodecInspectMixin {
}
