/*
 * Accessor to the holder's generation reference counter, returning the AtomicInteger the holder
 * itself uses so callers change the same count.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.GenerationChunkHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GenerationChunkHolder.class)
public interface GenerationChunkHolderAccessor {
    @Accessor("generationRefCount") AtomicInteger ga2$generationRefCount();
}
