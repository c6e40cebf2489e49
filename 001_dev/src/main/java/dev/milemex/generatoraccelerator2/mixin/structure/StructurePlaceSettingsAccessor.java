/*
 * Accessor interface for reading the private random field of StructurePlaceSettings directly,
 * bypassing any getter logic.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the random source held by placement settings. */
@Mixin(StructurePlaceSettings.class)
public interface StructurePlaceSettingsAccessor {
    /**
     * Returns exactly what the field holds.
     */
    @Accessor("random") RandomSource ga2$random();
}
