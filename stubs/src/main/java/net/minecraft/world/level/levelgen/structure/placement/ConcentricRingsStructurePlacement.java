// Stand-in for Minecraft's ConcentricRingsStructurePlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int distance, int spread, int count) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() { return distance; }
}
