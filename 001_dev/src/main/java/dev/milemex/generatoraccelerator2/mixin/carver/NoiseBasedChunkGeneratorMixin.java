/*
 * Routes applyCarvers through CarverRunner and cancels vanilla whenever the runner reports that it
 * carved the chunk. For sampled chunks, a vanilla carve of a copy is taken first as a reference.
 * It runs either on a newly built NoiseChunk or on the shared one, whose aquifer state is then
 * restored. Both the cancelled path and the vanilla path end by releasing the chunk's fill buffers
 * and GPU terrain.
 */
package dev.milemex.generatoraccelerator2.mixin.carver;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.carver.AquiferDiag;
import dev.milemex.generatoraccelerator2.carver.CarverRunner;
import dev.milemex.generatoraccelerator2.chunkio.ChunkCopy;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2NoiseChunk;
import dev.milemex.generatoraccelerator2.gpu.Ga2GpuChunk;
import dev.milemex.generatoraccelerator2.mixin.gpu.NoiseChunkFactoryInvoker;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes {@code applyCarvers} through {@link CarverRunner}. For sampled chunks a vanilla
 * carve of a copy is taken first as a reference and compared against the result.
 */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 5000)
public abstract class NoiseBasedChunkGeneratorMixin {
	/**
	 * True unless the property is exactly "false", so leaving the property unset selects the fresh
	 * reference.
	 */
	@Unique
	private static final boolean FRESH_REFERENCE =
			!"false".equals(System.getProperty("generatoraccelerator2.verify.carvers.fresh"));

	@Inject(method = "applyCarvers", at = @At("HEAD"), cancellable = true)
	private void ga2$applyCarvers(WorldGenRegion level, long seed, RandomState randomState,
			BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk,
			CallbackInfo ci) {
		ProtoChunk reference = null;
		// The reference copy is only made when the runner is enabled and the chunk is sampled;
		// otherwise reference stays null and no comparison follows.
		if (CarverRunner.enabled() && CarverRunner.VERIFY.sample(chunk)) {
			ProtoChunk scratch = ChunkCopy.copy((ProtoChunk) chunk, level.registryAccess().lookupOrThrow(Registries.BIOME));
			NoiseChunk chunkNoise = ((ChunkAccessAccessor) chunk).ga2$noiseChunk();
			if (FRESH_REFERENCE) {
				// the reference carve builds its own NoiseChunk instead of sharing the chunk's
				((ChunkAccessAccessor) scratch).ga2$setNoiseChunk(null);
				// With FrostedCaves active, the fresh NoiseChunk is created now so that
				// FrostedCaves.copyStep can move data from the chunk's own NoiseChunk into it.
				if (FrostedCaves.active() && chunkNoise != null) {
					NoiseChunk fill = chunkNoise;
					NoiseChunk fresh = scratch.getOrCreateNoiseChunk(
							c -> ((NoiseChunkFactoryInvoker)this).ga2$createNoiseChunk(c, structureManager, Blender.of(level), randomState));
					FrostedCaves.copyStep(fill, fresh);
				}
				// A null value here selects the no-op restore below, since no shared NoiseChunk
				// was touched.
				chunkNoise = null;
			}
			// a shared NoiseChunk gets its aquifer state back after the reference carve
			Runnable restore = chunkNoise == null ? (() -> {}) : ChunkCopy.snapshot(chunkNoise.aquifer());
			CarverRunner.runVanilla(() -> ((NoiseBasedChunkGenerator)(Object)this)
					.applyCarvers(level, seed, randomState, biomeManager, structureManager, scratch));
			// The restore runs only after the reference carve has finished, so the real carve
			// starts from the saved aquifer state.
			restore.run();
			reference = scratch;
		}
		// A true result means the runner carved the chunk. A false result falls through to
		// vanilla, whose RETURN injection does the release instead.
		if (CarverRunner.apply((NoiseBasedChunkGenerator)(Object)this, level::getChunk, level.registryAccess(), seed, randomState, biomeManager, chunk)) {
			if (reference != null && CarverRunner.VERIFY.compare(reference, chunk) && AquiferDiag.ENABLED) {
				NoiseChunk applied = ((ChunkAccessAccessor) chunk).ga2$noiseChunk();
				NoiseChunk ref = ((ChunkAccessAccessor) reference).ga2$noiseChunk();
				// The diagnostic is skipped when either NoiseChunk is missing or both are the same
				// object.
				if (applied != null && ref != null && applied != ref)
					Ga2Log.get("Verify").warn("carvers: chunk {} aquifer, fill vs fresh: {}",
							chunk.getPos(), AquiferDiag.compare(applied, ref, randomState, chunk.getPos(), chunk.getMinY(), chunk.getHeight()));
			}
			// The release comes before the cancel because cancelling at HEAD skips the RETURN
			// injection.
			ga2$releaseFill(chunk);
			ci.cancel();
		}
	}

	/** Releases the fill state once a vanilla carving step has finished. */
	@Inject(method = "applyCarvers", at = @At("RETURN"))
	private void ga2$afterCarvers(WorldGenRegion level, long seed, RandomState randomState,
			BiomeManager biomeManager, StructureManager structureManager,
			ChunkAccess chunk, CallbackInfo ci) {
		ga2$releaseFill(chunk);
	}

	/** Releases the chunk's fill NoiseChunk buffers and drops its GPU terrain, if any. */
	@Unique
	private static void ga2$releaseFill(ChunkAccess chunk) {
		// Only a Ga2NoiseChunk has fill buffers to release; for a null or plain NoiseChunk,
		// instanceof is false and nothing happens.
		if (((ChunkAccessAccessor) chunk).ga2$noiseChunk() instanceof Ga2NoiseChunk fill)
			fill.ga2$releaseFill();
		Ga2GpuChunk gpu = Ga2GpuChunk.of(chunk);
		if (gpu != null && gpu.ga2$gpuTerrain() != null) gpu.ga2$setGpuTerrain(null);
	}
}
