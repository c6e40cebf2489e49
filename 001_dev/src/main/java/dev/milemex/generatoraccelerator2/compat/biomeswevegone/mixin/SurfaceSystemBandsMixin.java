package dev.milemex.generatoraccelerator2.compat.biomeswevegone.mixin;

import dev.milemex.generatoraccelerator2.compat.biomeswevegone.BiomesWeveGoneBands;

import net.minecraft.world.level.levelgen.SurfaceSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each {@link SurfaceSystem} is constructed, makes BWG's band tables on it safe for
 * concurrent use.
 */
@Mixin(value = SurfaceSystem.class, priority = 2000)
public abstract class SurfaceSystemBandsMixin {
    /**
     * At TAIL, every field set by the constructor, including fields set by other mixins'
     * constructor code, is in place before the tables are replaced.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$concurrentBandTables(CallbackInfo ci) {
        BiomesWeveGoneBands.makeConcurrent((SurfaceSystem) (Object) this);
    }
}
