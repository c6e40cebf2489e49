package dev.milemex.generatoraccelerator2.fabric.mixin;

import net.minecraft.class_1959;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Fabric name of the climate settings in intermediary notation (Biome.climateSettings). */
@Mixin(class_1959.class)
public interface BiomeClimateAccessor {
    /**
     * The accessor is keyed by the intermediary field name, so it must match the mapped runtime
     * name on Fabric.
     */
    @Accessor("field_26393")
    class_1959.class_5482 ga2$climateSettings();
}
