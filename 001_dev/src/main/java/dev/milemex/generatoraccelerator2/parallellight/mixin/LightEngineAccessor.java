/*
 * Gives outside code the light engine's chunk source, section storage, pending node set and both
 * FIFO queues, plus invokers for its private propagation steps, so a pass can empty the queues and
 * propagate on its own.
 */
package dev.milemex.generatoraccelerator2.parallellight.mixin;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LightEngine.class)
public interface LightEngineAccessor {
    @Accessor("chunkSource")
    LightChunkGetter ga2pl$chunkSource();

    @Accessor("storage")
    LayerLightSectionStorage<?> ga2pl$storage();

    @Accessor("blockNodesToCheck")
    LongOpenHashSet ga2pl$blockNodesToCheck();

    /**
     * Entries come in pairs of longs, the first a block position; the parallel job copies this
     * queue into a snapshot and empties it before splitting the entries among workers.
     */
    @Accessor("decreaseQueue")
    LongArrayFIFOQueue ga2pl$decreaseQueue();

    @Accessor("increaseQueue")
    LongArrayFIFOQueue ga2pl$increaseQueue();

    @Invoker("checkNode")
    void ga2pl$checkNode(long pos);

    @Invoker("propagateDecreases")
    int ga2pl$propagateDecreases();

    @Invoker("propagateIncreases")
    int ga2pl$propagateIncreases();

    @Invoker("clearChunkCache")
    void ga2pl$clearChunkCache();
}
