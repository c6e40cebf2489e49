/*
 * Checks saved chunk tags for leaf litter palette entries that still carry a flower_amount
 * property. It registers that check with LoadTagEdits and registers an adapter under
 * storage.loadPrepUnchanged for Vanilla Backport's chunk serializer mixin.
 */
package dev.milemex.generatoraccelerator2.compat.vanillabackport;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.storage.LoadTagEdits;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Inspects the saved data only, never runs code in response. */
public final class VanillaBackportLoads {
    private VanillaBackportLoads() {}

    public static void register() {
        LoadTagEdits.register(VanillaBackportLoads::renames);
        // The adapter's supplier is constant, so the adapter always reports true.
        CompatAdapters.register(
                "storage.loadPrepUnchanged",
                VanillaBackportMixins.SERIALIZER,
                () -> true);
    }

    /**
     * Walks each section's block_states palette. Missing sections, palettes or properties read as
     * empty, so such chunks return false. Returns at the first matching entry.
     */
    static boolean renames(CompoundTag chunk) {
        ListTag sections = chunk.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            ListTag palette =
                    sections.getCompoundOrEmpty(i).getCompoundOrEmpty("block_states").getListOrEmpty("palette");
            for (int j = 0; j < palette.size(); j++) {
                CompoundTag entry = palette.getCompoundOrEmpty(j);
                if ("minecraft:leaf_litter".equals(entry.getStringOr("Name", ""))
                        && entry.getCompoundOrEmpty("Properties").contains("flower_amount")) {
                    return true;
                }
            }
        }
        return false;
    }
}
