// Stand-in for Minecraft's SinglePoolElement: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Comparator;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SinglePoolElement {
    /** Orders jigsaw blocks by their selection priority, highest first; equal priorities keep their order. */
    public static void sortBySelectionPriority(List<StructureTemplate.StructureBlockInfo> blocks) {
        blocks.sort(Comparator.comparingInt((StructureTemplate.StructureBlockInfo block) ->
                block.nbt() == null ? 0 : block.nbt().getIntOr("selection_priority", 0)).reversed());
    }
}
