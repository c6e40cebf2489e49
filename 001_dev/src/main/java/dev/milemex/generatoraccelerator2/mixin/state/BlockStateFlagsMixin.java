/*
 * Adds three per-state fields to every block state and exposes each only through a plain getter
 * and setter from the two Holder interfaces. Nothing here reads, checks or synchronises them, so
 * callers own their meaning and any order between writes and reads.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.state.PoiStates;
import dev.milemex.generatoraccelerator2.state.StateFlags;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every block state its small mutable cache slots for {@link StateFlags}
 * and {@link PoiStates}.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateFlagsMixin implements StateFlags.Holder, PoiStates.Holder {
    @Unique
    private byte ga2$flags;

    @Unique
    private int ga2$poiStamp;

    /**
     * Starts at zero like the other two fields, so an id that was never set reads the same as an
     * id set to 0.
     */
    @Unique
    private int ga2$registryId;

    @Override
    public int ga2$registryId() {
        return ga2$registryId;
    }

    @Override
    public void ga2$setRegistryId(int id) {
        ga2$registryId = id;
    }

    @Override
    public int ga2$poiStamp() {
        return ga2$poiStamp;
    }

    @Override
    public void ga2$setPoiStamp(int stamp) {
        ga2$poiStamp = stamp;
    }

    @Override
    public byte ga2$flags() {
        return ga2$flags;
    }

    @Override
    public void ga2$setFlags(byte flags) {
        ga2$flags = flags;
    }
}
