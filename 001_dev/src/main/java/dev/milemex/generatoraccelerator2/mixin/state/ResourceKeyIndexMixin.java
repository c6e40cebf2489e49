package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.state.DirectSets;

import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the {@link DirectSets} index of a resource key on the key itself.
 */
@Mixin(ResourceKey.class)
public abstract class ResourceKeyIndexMixin implements DirectSets.Indexed {

    /**
     * Volatile so an index set on one thread is seen by others. It is 0 until first set.
     */
    @Unique private volatile int ga2$directIndex;

    @Override
    public int ga2$directIndex() {
        return ga2$directIndex;
    }

    @Override
    public void ga2$setDirectIndex(int index) {
        ga2$directIndex = index;
    }
}
