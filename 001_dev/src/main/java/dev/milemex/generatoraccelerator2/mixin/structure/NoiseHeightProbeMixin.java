package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.HeightProbes;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remembers the base height of the columns it is asked about.
 *
 * <p>A remembered value is returned directly; {@link Integer#MIN_VALUE} from the lookup means there
 * is none, and the height is computed as usual and then handed to {@link HeightProbes} to remember.
 */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 5000)
public abstract class NoiseHeightProbeMixin {
    /**
     * Integer.MIN_VALUE is the lookup's "not remembered" marker and is never returned as a height.
     */
    @Inject(method = "getBaseHeight", at = @At("HEAD"), cancellable = true)
    private void ga2$rememberedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
            RandomState random, CallbackInfoReturnable<Integer> callback) {
        // The key covers the generator, column, heightmap type, level and random state.
        int height = HeightProbes.lookup((NoiseBasedChunkGenerator) (Object) this, x, z, type, level, random);
        // Cancelling here also skips the RETURN handler below, so a hit is not stored again.
        if (height != Integer.MIN_VALUE) callback.setReturnValue(height);
    }

    /**
     * Runs only when the original body completed, i.e. after a miss.
     */
    @Inject(method = "getBaseHeight", at = @At("RETURN"))
    private void ga2$rememberHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
            RandomState random, CallbackInfoReturnable<Integer> callback) {
        // Primitive getter avoids boxing the integer result.
        HeightProbes.remember((NoiseBasedChunkGenerator) (Object) this, x, z, type, level, random, callback.getReturnValueI());
    }
}
