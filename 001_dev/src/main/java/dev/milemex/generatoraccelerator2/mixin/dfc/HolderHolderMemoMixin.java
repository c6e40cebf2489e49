package dev.milemex.generatoraccelerator2.mixin.dfc;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.dfc.runtime.MapAllMemo;

import java.util.IdentityHashMap;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;

/**
 * While {@link MapAllMemo} holds a memo, {@code mapAll} of a HolderHolder runs once per inner function (keyed by
 * identity) and the result is reused. When {@link MapAllMemo#current()} is null, {@code mapAll} runs untouched.
 */
@Mixin(DensityFunctions.HolderHolder.class)
public abstract class HolderHolderMemoMixin {
    @WrapMethod(method = "mapAll")
    private DensityFunction ga2$memo(DensityFunction.Visitor visitor, Operation<DensityFunction> original) {
        IdentityHashMap<Object, DensityFunction> memo = MapAllMemo.current();
        // A null memo means the mapping runs untouched on every call, so results are reused only
        // while a memo is active.
        if (memo == null) return original.call(visitor);
        // The key is the inner function by identity, so distinct holders wrapping the same
        // function share one mapped result.
        Object key = ((DensityFunctions.HolderHolder) (Object) this).function();
        DensityFunction mapped = memo.get(key);
        // A null mapped result is never stored, so it is recomputed on each call.
        if (mapped == null) {
            mapped = original.call(visitor);
            memo.put(key, mapped);
        }
        return mapped;
    }
}
