/*
 * Gives each ServerLevel one BiomeAnswers slot with a getter and a setter through
 * BiomeAnswers.Kept. The slot stays null until a caller installs an instance.
 */
package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.BiomeAnswers;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Attaches the level's {@link BiomeAnswers} slot. */
@Mixin(value = ServerLevel.class, priority = 5000)
public abstract class ServerLevelBiomeAnswersMixin implements BiomeAnswers.Kept {
	/**
	 * The field is volatile so a value set on one thread is seen by readers on other threads.
	 */
	@Unique private volatile BiomeAnswers ga2$biomeAnswers;

	@Override
	public BiomeAnswers ga2$biomeAnswers() {
		return ga2$biomeAnswers;
	}

	@Override
	public void ga2$setBiomeAnswers(BiomeAnswers biomeAnswers) {
		ga2$biomeAnswers = biomeAnswers;
	}
}
