/*
 * Gives each TagKey a mutable int slot, read and written through TagBits.Indexed, so a tag key can
 * carry its dense index.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.state.TagBits;

import net.minecraft.tags.TagKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-tag-key dense index storage.
 */
@Mixin(TagKey.class)
public abstract class TagKeyIndexMixin implements TagBits.Indexed {
    /**
     * Volatile; reads 0 until ga2$setTagIndex is called.
     */
    @Unique private volatile int ga2$tagIndex;

    @Override
    public int ga2$tagIndex() {
        return ga2$tagIndex;
    }

    @Override
    public void ga2$setTagIndex(int index) {
        ga2$tagIndex = index;
    }
}
