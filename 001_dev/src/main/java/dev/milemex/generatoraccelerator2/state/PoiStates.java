package dev.milemex.generatoraccelerator2.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.features.FeatureStats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Skip POI updates for state changes where neither the old nor the new state is a POI state.
 * Whether a state is a POI state is cached per state and invalidated by bumping the epoch.
 */
public final class PoiStates {
    private PoiStates() {}

    private static final HookTargets.Hook HOOK = HookTargets.hook("state.poiSkip");

    private static final boolean ENABLED =
            ! "false".equals(System.getProperty("generatoraccelerator2.poiSkip"));

    /** POI status cache on the state: stamp is (epoch << 1) | POI bit. */
    public interface Holder { int ga2$poiStamp(); void ga2$setPoiStamp(int v); }

    /** Current cache epoch; stamps from other epochs are stale. */
    private static volatile int epoch = 1;

    public static final LongAdder SKIPPED = new LongAdder();

    public static void serverStarting() {
        // Masked to 30 bits so epoch << 1 in a stamp stays a non-negative int. Every stamp from
        // before becomes stale at once.
        epoch = (epoch + 1) & ((1 << 30) - 1);
    }

    /** When set, POI updates are never skipped on the server thread. */
    private static volatile boolean keepOnServerThread;

    public static void keepOnServerThread() {
        keepOnServerThread = true;
    }

    // Extra predicates that mark states as POI states in addition to PoiTypes.
    private static final List<Predicate<BlockState>> WATCHED = new CopyOnWriteArrayList<>();

    public static void watch(Predicate<BlockState> states) {
        WATCHED.add(states);
    }

    /**
     * Returns true only when both states are known non-POI; any POI side, a disabled switch or a
     * refused hook means the update runs.
     */
    public static boolean skip(ServerLevel level, BlockState oldState, BlockState newState) {
        if (!ENABLED || !HOOK.allowed()
                || poi(oldState) || poi(newState)
                || (keepOnServerThread && level.getServer().isSameThread())) return false;
        if (FeatureStats.DETAILED) SKIPPED.increment();
        return true;
    }

    private static boolean poi(BlockState state) {
        Holder h = (Holder) state;
        int e = epoch;
        int stamp = h.ga2$poiStamp();
        // A fresh state has stamp 0, which never matches, since epoch starts at 1 and the mask
        // keeps it nonzero until it wraps.
        if (stamp >>> 1 == e) return (stamp & 1) != 0;
        boolean poi = PoiTypes.forState(state).isPresent() || watched(state);
        // Predicates added after this point only take effect for this state once the epoch is
        // bumped.
        h.ga2$setPoiStamp((e << 1) | (poi ? 1 : 0));
        return poi;
    }

    private static boolean watched(BlockState state) {
        for (Predicate<BlockState> w : WATCHED) if (w.test(state)) return true;
        return false;
    }
}
