// Stand-in for Minecraft's StructureCheck (the spawn condition): only the members this project calls.
package net.minecraft.world.entity.variant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public record StructureCheck(HolderSet<Structure> requiredStructures) {
    /** Whether a valid start of one of the required structures covers the spawn position. */
    public boolean test(SpawnContext context) {
        BlockPos pos = context.pos();
        for (StructureStart start : context.level().getLevel().structureManager().startsForStructure(ChunkPos.containing(pos),
                structure -> requiredStructures.stream().anyMatch(holder -> holder.value() == structure))) {
            // Unlike Minecraft, this tests the whole box, not pieces.
            if (start.getBoundingBox().isInside(pos)) return true;
        }
        return false;
    }
}
