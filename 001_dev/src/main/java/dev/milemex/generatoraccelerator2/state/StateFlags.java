package dev.milemex.generatoraccelerator2.state;

import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Cached per-state flags stored on {@code BlockState}. Computed on the first request;
 * the computation is idempotent, so concurrent writes are harmless.
 *
 * The holder also stores {@code Block.getId(state) + 1} (0 = not cached), used by {@link StateIndex}.
 */
public final class StateFlags {

    public interface Holder {
        byte ga2$flags();
        void ga2$setFlags(byte f);
        int ga2$registryId();
        void ga2$setRegistryId(int v);
    }

    public static final int KNOWN = 1;
    public static final int NON_EMPTY = 2;
    public static final int TICKING = 4;
    public static final int FLUID = 8;
    public static final int FLUID_TICKING = 16;

    private StateFlags() {}

    public static int of(BlockState state) {
        Holder h = (Holder) state;
        int f = h.ga2$flags();
        // KNOWN is always set on a computed value, so 0 can only mean not yet computed, even for a
        // state with no other flag.
        if (f != 0) return f;
        f = KNOWN;
        if (!PlatformHooks.isEmpty(state)) f |= NON_EMPTY;
        if (state.isRandomlyTicking()) f |= TICKING;
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            f |= FLUID;
            if (fluid.isRandomlyTicking()) f |= FLUID_TICKING;
        }
        // All flags fit below 32, so the byte cast loses nothing.
        h.ga2$setFlags((byte) f);
        return f;
    }
}
