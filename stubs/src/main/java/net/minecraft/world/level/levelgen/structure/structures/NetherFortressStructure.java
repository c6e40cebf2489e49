// Stand-in for Minecraft's NetherFortressStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class NetherFortressStructure extends Structure {

    @Override
    public StructureType<?> type() {
        return StructureType.FORTRESS;
    }
}
