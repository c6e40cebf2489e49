package dev.milemex.generatoraccelerator2.mixin.dfc;

import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2NoiseChunk;
import dev.milemex.generatoraccelerator2.dfc.runtime.LazyInterpolation;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When {@link LazyInterpolation#ENABLED} is set and the owning chunk is a {@link Ga2NoiseChunk},
 * {@code compute} reads an interpolated value computed on demand from {@code valueZ0}/{@code valueZ1}
 * and the chunk's current z fraction instead of the stored {@code value} field.
 */
@Mixin(NoiseChunk.NoiseInterpolator.class)
public abstract class NoiseInterpolatorMixin {
    /**
     * The owning {@link NoiseChunk}, captured at construction.
     */
    @Unique
    private NoiseChunk ga2$chunk;

    @Shadow
    private double valueZ0;

    @Shadow
    private double valueZ1;

    @Shadow
    private double value;

    /**
     * Capture at TAIL so the chunk reference is set before compute can ever run on this
     * interpolator.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$captureChunk(NoiseChunk chunk, DensityFunction filler, CallbackInfo ci) {
        this.ga2$chunk = chunk;
    }

    @Redirect(method = "compute", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;value:D",
            opcode = Opcodes.GETFIELD))
    private double ga2$lazyValue(NoiseChunk.NoiseInterpolator self) {
        // Both conditions are checked on every call, so the stored value is still used for non-Ga2
        // chunks or when the switch is off.
        if (LazyInterpolation.ENABLED && this.ga2$chunk instanceof Ga2NoiseChunk chunk) {
            // interpolate along z between the two z corner values
            return Mth.lerp(chunk.ga2$dz(), this.valueZ0, this.valueZ1);
        }
        // Falls back to the value that the unmodified interpolation step stored.
        return this.value;
    }
}
