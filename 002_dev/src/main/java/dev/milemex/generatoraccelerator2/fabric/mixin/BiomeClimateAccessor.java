package dev.milemex.generatoraccelerator2.fabric.mixin;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Fabric-only access to {@link Biome}'s {@code climateSettings} field.
 */
@Mixin(Biome.class)
public interface BiomeClimateAccessor {

    /**
     * The ga2$ prefix keeps the generated accessor from clashing with other methods on Biome.
     */
    @Accessor("climateSettings")
    Biome.ClimateSettings ga2$climateSettings();
}
