/*
 * Accessor interface exposing the optional exclusion zone stored on a StructurePlacement.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a placement's exclusion zone. */
@Mixin(StructurePlacement.class)
public interface StructurePlacementAccessor {
    /**
     * An empty Optional means the placement has no exclusion zone.
     */
    @Accessor("exclusionZone") Optional<StructurePlacement.ExclusionZone> ga2$exclusionZone();
}
