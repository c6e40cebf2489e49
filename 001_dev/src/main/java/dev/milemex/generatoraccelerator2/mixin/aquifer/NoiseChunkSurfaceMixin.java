package dev.milemex.generatoraccelerator2.mixin.aquifer;

import dev.milemex.generatoraccelerator2.aquifer.SurfaceLevelCache;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2NoiseChunk;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shares {@code computePreliminarySurfaceLevel} results between noise chunks through a {@link SurfaceLevelCache},
 * and computes missing levels from the chunk's level program when one is available.
 *
 * <p>The constructor field inject is optional ({@code require = 0}); if it does not apply, the TAIL inject still
 * creates the shared cache.
 */
@Mixin(value = NoiseChunk.class, priority = 5000)
public abstract class NoiseChunkSurfaceMixin {

	@Shadow
	@Final
	private Long2IntMap preliminarySurfaceLevelCache;

	@Unique
	private SurfaceLevelCache ga2$surfaceLevels;

	// Set once the shared cache is resolved: our TAIL inject must not clobber the constructor's acquire.
	@Unique
	private boolean ga2$surfaceLevelsSet;

	@Shadow
	private int computePreliminarySurfaceLevel(long column) {
		throw new AssertionError();
	}

	/**
	 * Looks up the preliminary surface level of the quart-aligned column in the instance cache, computing and
	 * storing it on a miss.
	 */
	@Unique
	private int ga2$preliminarySurfaceLevel(int x, int z) {
		// Snaps to the quart grid so every block in one 4x4 column shares a cache key; for
		// example, x = 7 becomes 4 and x = -1 becomes -4.
		int i = QuartPos.toBlock(QuartPos.fromBlock(x));
		int j = QuartPos.toBlock(QuartPos.fromBlock(z));
		long column = ColumnPos.asLong(i, j);
		Long2IntMap memo = this.preliminarySurfaceLevelCache;
		// Integer.MIN_VALUE marks a miss, so a real level of exactly MIN_VALUE would be recomputed
		// on every call.
		int level = memo.getOrDefault(column, Integer.MIN_VALUE);
		if (level == Integer.MIN_VALUE) {
			level = this.computePreliminarySurfaceLevel(column);
			memo.put(column, level);
		}
		return level;
	}

	/**
	 * Runs right after preliminarySurfaceLevel is assigned, so the shared cache exists before
	 * anything later in the constructor can ask for a level.
	 */
	@Inject(method = "<init>",
			at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;preliminarySurfaceLevel:Lnet/minecraft/world/level/levelgen/DensityFunction;", shift = At.Shift.AFTER),
			require = 0)
	private void ga2$surfaceLevels(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ,
								   NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
								   NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender, CallbackInfo ci) {
		// Marks the cache as resolved, so the TAIL inject leaves it alone.
		this.ga2$surfaceLevels = SurfaceLevelCache.forChunk(randomState, noiseSettings, blender);
		this.ga2$surfaceLevelsSet = true;
	}

	/**
	 * Fallback for when the field inject found no target. Without it, ga2$surfaceLevels stays null
	 * and sharing is skipped.
	 */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void ga2$surfaceLevelsLate(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ,
									   NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
									   NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender, CallbackInfo ci) {
		// Only if the constructor inject didn't run: still give this instance a sharing cache, never clobber one
		// the constructor inject already set.
		if (!this.ga2$surfaceLevelsSet) {
			this.ga2$surfaceLevels = SurfaceLevelCache.forChunk(randomState, noiseSettings, blender);
		}
	}

	/**
	 * Answers from the shared cache first. On a miss, uses the level program only when hooks are
	 * enabled. Otherwise vanilla runs and the RETURN inject stores its result.
	 */
	@Inject(method = "computePreliminarySurfaceLevel", at = @At("HEAD"), cancellable = true)
	private void ga2$sharedSurfaceLevel(long column, CallbackInfoReturnable<Integer> cir) {
		SurfaceLevelCache cache = this.ga2$surfaceLevels;
		if (cache != null) {
			int shared = cache.get(column);
			if (shared != Integer.MIN_VALUE) {
				cir.setReturnValue(shared);
				return;
			}
		}
		// Only Ga2NoiseChunk instances carry a level program; every other chunk falls through to
		// vanilla.
		SurfaceLevels levels = this instanceof Ga2NoiseChunk ours ? ours.ga2$levelProgram() : null;
		if (levels != null && DfcHooks.enabled()) {
			int computed = levels.level(ColumnPos.getX(column), ColumnPos.getZ(column));
			// Stores the value here because cancelling at HEAD skips the RETURN inject.
			if (cache != null) cache.put(column, computed);
			cir.setReturnValue(computed);
		}
	}

	/**
	 * Publishes vanilla-computed levels to the shared cache so other chunks can reuse them.
	 */
	@Inject(method = "computePreliminarySurfaceLevel", at = @At("RETURN"))
	private void ga2$shareSurfaceLevel(long column, CallbackInfoReturnable<Integer> cir) {
		SurfaceLevelCache cache = this.ga2$surfaceLevels;
		if (cache != null) {
			cache.put(column, cir.getReturnValueI());
		}
	}
}
