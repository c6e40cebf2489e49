package dev.milemex.generatoraccelerator2.mixin.dfc;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.dfc.runtime.MapAllMemo;

import java.util.IdentityHashMap;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Memoizes the {@code mapAll} call a spline coordinate makes on its target function, keyed by
 * the target's identity, in the memo from {@link MapAllMemo#current}. Without an active memo
 * the call runs unchanged.
 */
@Mixin(DensityFunctions.Spline.Coordinate.class)
public abstract class SplineCoordinateMemoMixin {
    @WrapOperation(method = "mapAll", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"))
    private DensityFunction ga2$memo(DensityFunction target, DensityFunction.Visitor visitor,
                                     Operation<DensityFunction> original) {
        IdentityHashMap<Object, DensityFunction> memo = MapAllMemo.current();
        // With no active memo, every call maps the target again.
        if (memo == null) return original.call(target, visitor);
        DensityFunction hit = memo.get(target);
        // The memo is keyed by identity, so equal but distinct targets are mapped separately.
        if (hit != null) return hit;
        hit = original.call(target, visitor);
        // Only the first mapping of a target is stored; later visits return that instance even if
        // the visitor has changed.
        memo.put(target, hit);
        return hit;
    }
}
