/*
 * Exposes the surfaceRule and noiseChunk fields of a vanilla CarvingContext as getters. Other code
 * reads them by casting the context to this interface.
 */
package dev.milemex.generatoraccelerator2.mixin.carver;

import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.carver.CarvingContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a vanilla {@link CarvingContext}'s {@code surfaceRule} and {@code noiseChunk} fields. */
@Mixin(CarvingContext.class)
public interface CarvingContextAccessor {
	@Accessor("surfaceRule")
	SurfaceRules.RuleSource ga2$surfaceRule();

	@Accessor("noiseChunk")
	NoiseChunk ga2$noiseChunk();
}
