package dev.milemex.generatoraccelerator2.mixin.dfc;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.dfc.runtime.MapAllMemo;

import java.util.IdentityHashMap;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Memoizes a spline's {@code mapAll} result by the spline's identity in the memo from
 * {@link MapAllMemo#current}, so a spline reached more than once maps to a single rebuilt
 * instance. Without an active memo the call runs unchanged.
 */
@Mixin(DensityFunctions.Spline.class)
public abstract class SplineMemoMixin {
    @WrapMethod(method = "mapAll")
    private DensityFunction ga2$memo(DensityFunction.Visitor visitor, Operation<DensityFunction> original) {
        IdentityHashMap<Object, DensityFunction> memo = MapAllMemo.current();
        // Without a memo each visit rebuilds the spline, giving distinct instances.
        if (memo == null) return original.call(visitor);
        DensityFunction hit = memo.get(this);
        // A hit returns the earlier rebuilt spline, so shared splines stay shared after mapping.
        if (hit != null) return hit;
        hit = original.call(visitor);
        memo.put(this, hit);
        return hit;
    }
}
