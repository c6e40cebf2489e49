package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Registrar for the states the section writer must leave to vanilla's
 * placement path. Compat layers install probes; a state any probe
 * accepts is written through vanilla's {@code setBlockState} replay
 * instead of being packed directly.
 */
public final class SectionWrites {
    private SectionWrites() {}

    private static final HookTargets.Hook HOOK = HookTargets.hook("noise.sectionWrites");
    private static volatile Predicate<BlockState>[] acting = new Predicate[0];

    /** Register a probe; run the returned {@link Runnable} to withdraw it. */
    @SuppressWarnings("unchecked")
    public static synchronized Runnable register(Predicate<BlockState> acts) {
        // Copy-on-write: readers iterate over the volatile array without taking a lock, and each
        // register or unregister publishes a new array.
        Predicate<BlockState>[] next = Arrays.copyOf(acting, acting.length + 1);
        next[next.length - 1] = acts;
        acting = next;
        return () -> unregister(acts);
    }

    @SuppressWarnings("unchecked")
    private static synchronized void unregister(Predicate<BlockState> acts) {
        // This removes the probe by identity, so every registration of that same predicate
        // instance is dropped at once.
        acting = java.util.Arrays.stream(acting).filter(p -> p != acts).toArray(Predicate[]::new);
    }

    /** Whether the section-writes hook is allowed. */
    public static boolean allowed() {
        return HOOK.allowed();
    }

    /** Whether no registered probe claims this state, so it may be packed directly. */
    public static boolean direct(BlockState state) {
        // A state is left to vanilla as soon as any installed probe accepts it.
        for (Predicate<BlockState> p : acting) {
            if (p.test(state)) {
                return false;
            }
        }
        return true;
    }

    /** Whether any probes are installed (unfiltered callers skip the scan). */
    public static boolean filtered() {
        return acting.length != 0;
    }

    /** {@link #direct(BlockState)} plus the hook gate. */
    public static boolean skips(BlockState state) {
        return HOOK.allowed() && direct(state);
    }
}
