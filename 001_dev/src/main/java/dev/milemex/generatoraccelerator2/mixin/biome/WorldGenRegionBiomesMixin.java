package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.BiomeAnswers;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Routes the region's uncached noise biome reads to the level's {@link BiomeAnswers}
 * when one is installed, and to the level otherwise.
 */
@Mixin(value = WorldGenRegion.class, priority = 5000)
public abstract class WorldGenRegionBiomesMixin {
	@Shadow @Final private ServerLevel level;

	@Unique
	private Holder<Biome> ga2$getUncachedNoiseBiome(int x, int y, int z) {
		// Looked up on every read, so installing or clearing the level's answers takes effect on
		// the next call.
		BiomeAnswers answers = BiomeAnswers.of(level);
		// With no answers installed this matches the level's own uncached read.
		return answers != null ? answers.get(x, y, z) : level.getUncachedNoiseBiome(x, y, z);
	}
}
