package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.storage.ListTagInvoker;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;

/**
 * Builds a chunk's post-processing list tag directly from the per-section short
 * lists: one list of short tags per section, in section order.
 */
public final class PostProcessingTags {
    private PostProcessingTags() {}

    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.postProcessingTags"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("storage.postProcessing");

    public static boolean enabled() {
        return ENABLED && HOOK.allowed();
    }

    /**
     * The post-processing list tag for {@code lists}, one entry per section.
     */
    public static ListTag pack(ShortList[] lists) {
        // The output holds one entry per array slot, including empty ones, so section positions
        // are kept.
        ListTag out = new ListTag();
        for (ShortList list : lists) {
            out.add(section(list));
        }
        return out;
    }

    /**
     * One section's list: a null or empty short list is an empty list tag, any
     * other list expands to short tags in the original order.
     */
    private static ListTag section(@Nullable ShortList list) {
        // A missing list and an empty one both give an empty list tag, keeping the slot.
        if (list == null || list.isEmpty()) {
            return new ListTag();
        }
        int n = list.size();
        List<Tag> shorts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            shorts.add(ShortTag.valueOf(list.getShort(i)));
        }
        // 2 is the short tag's type id.
        return ListTagInvoker.ga2$of(shorts, (byte) 2);
    }
}
