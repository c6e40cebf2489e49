/*
 * When a chunk is saved, each tick container's save call first asks SavePrep.takeTicks for a tag
 * prepared ahead of time. It passes the container, the game time and a supplier that performs the
 * vanilla save, and falls back to calling the vanilla save directly when SavePrep returns null.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.storage.SavePrep;

import java.util.function.Function;

import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.ticks.SerializableTickContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses the ticks encoding SavePrep prepared ahead of time; otherwise encodes as vanilla.
 */
@Mixin(value = ChunkSerializer.class, priority = 5000)
public abstract class ChunkSerializerTicksMixin {
    @WrapOperation(method = "saveTicks", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/ticks/SerializableTickContainer;save(JLjava/util/function/Function;)Lnet/minecraft/nbt/Tag;"))
    private static Tag ga2$preparedTicks(SerializableTickContainer ticks, long gameTime, Function elementToString,
                                                Operation<Tag> original) {
        Tag prepared = SavePrep.takeTicks(ticks, gameTime, () -> original.call(ticks, gameTime, elementToString));
        // A null from takeTicks means no prepared tag was handed back for this container.
        return prepared != null ? prepared : original.call(ticks, gameTime, elementToString);
    }
}
