package dev.milemex.generatoraccelerator2.mixin.storage;

import net.minecraft.class_2852;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on the serializer; it adds no members or injections.
 */
@Mixin(value = class_2852.class, priority = 5000)
public abstract class ChunkSerializerCodecInspectMixin {
}
