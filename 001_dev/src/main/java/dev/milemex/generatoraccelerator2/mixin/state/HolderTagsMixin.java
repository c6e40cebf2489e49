/*
 * Keeps a long array of tag bits on each reference holder and rebuilds it from the holder's tag
 * set every time tags are bound. Tag checks use the bits while the feature is on and the hook
 * allows it, and query the tag set otherwise. It also exposes the holder's resource key to
 * DirectSets.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.DirectSets;
import dev.milemex.generatoraccelerator2.state.StateFast;
import dev.milemex.generatoraccelerator2.state.TagBits;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every registry reference holder its tags as a bitmask, so a tag check
 * can test a bit instead of querying a set.
 */
@Mixin(value = Holder.Reference.class, priority = 5000)
public abstract class HolderTagsMixin<T> implements DirectSets.Keyed  {

    @Unique private static final HookTargets.Hook GA2$HOOK
            = HookTargets.hook("tags.bits");

    @Shadow
    private Set<TagKey<T>> tags;

    @Shadow
    private ResourceKey<T> key;
    /**
     * Starts as TagBits.NONE so a check made before any binding reads that array instead of a
     * null.
     */
    @Unique
    private long[] ga2$tagBits = TagBits.NONE;

    @Override
    public ResourceKey<?> ga2$keyOrNull() {
        return key;
    }

    // rebuild the bitmask whenever the holder's tags are bound
    @Inject(method = "bindTags", at = @At("TAIL"))
    private void ga2$bindBits(Collection<TagKey<T>> tags, CallbackInfo ci) {
        ga2$tagBits = TagBits.bits(this.tags);
    }

    @Unique
    private boolean ga2$is(TagKey<T> tag) {
        if (StateFast.ENABLED && GA2$HOOK.allowed()) {
            int index = TagBits.index(tag);

            // A negative index is answered false at once, without querying the tag set.
            if (index < 0) return false;

            long[] bits = ga2$tagBits;
            // The word is index >>> 6, and the shift uses only the low six bits of index, so index
            // 70 tests bit 6 of word 1. A word past the end of the array counts as not set.
            int word = index >>> 6;
            return word < bits.length && (bits[word] & 1L << index) != 0L;
        }

        return tags.contains(tag);
    }

}
