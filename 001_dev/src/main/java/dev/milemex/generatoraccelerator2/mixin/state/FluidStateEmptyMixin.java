package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.StateFast;

import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Caches whether the fluid state's type is empty.
 */
@Mixin(value = FluidState.class, priority = 5000)
public abstract class FluidStateEmptyMixin {

    /**
     * 0 not cached yet, 1 empty, 2 not empty.
     */
    @Unique private byte ga2$empty;

    @Unique private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("state.fluidEmpty");

    @Unique
    private boolean ga2$isEmpty() {
        byte cached = ga2$empty;
        // A cached value is returned even if the feature has since been turned off.
        if (cached != 0) return cached == 1;

        boolean empty = ((FluidInvoker) ((FluidState) (Object) this).getType()).ga2$isEmpty();

        // only remember the answer when the feature is on and the hook is allowed
        if (StateFast.ENABLED && GA2$HOOK.allowed()) {
            // While disabled, nothing is written, so every call computes the answer again.
            ga2$empty = empty ? (byte) 1 : (byte) 2;
        }

        return empty;
    }
}
