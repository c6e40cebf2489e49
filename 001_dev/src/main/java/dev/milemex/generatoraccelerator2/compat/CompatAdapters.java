package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * The compat adapters: for a GA2 hook that a known foreign mixin shares, the code that lets GA2
 * do that mixin's work. A hook whose handled mixins all have an adapter that took hold is
 * {@link #ready}; {@link HookTargets} and {@link FeatureTargets} take the hook only then.
 *
 * <p>An adapter is registered per hook and mixin (one mixin can share several hooks). Its set-up
 * runs at the first readiness check, not at registration, so it runs only for a mixin that is
 * present; once it answers {@code true} it is not run again. A set-up that throws counts as not
 * ready.
 */
public final class CompatAdapters {
    private CompatAdapters() {
    }

    private static final Logger LOGGER = Ga2Log.get("Compat");

    private record Key(String hook, String mixin) {
    }

    private static final class Adapter {
        private final BooleanSupplier setUp;
        /**
         * Only ever goes from false to true; once true, the set-up is not called again.
         */
        private boolean ready;

        Adapter(BooleanSupplier setUp) {
            this.setUp = setUp;
        }

        /** Runs the set-up until it answers true; locked so two threads never run it at once. */
        synchronized boolean ready(Key key) {
            if (!ready) {
                try {
                    // A false answer leaves the adapter unready, and the next check runs the
                    // set-up again.
                    ready = setUp.getAsBoolean();
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.warn("{} on {}: compat set-up failed -> hook off", key.mixin(), key.hook(), e);
                }
            }
            return ready;
        }
    }

    private static final Map<Key, Adapter> ADAPTERS = new ConcurrentHashMap<>();

    /**
     * Registers the adapter for {@code mixin} on the hook {@code hookKey}. The first registration of
     * a pair counts.
     *
     * @param setUp binds the adapter and answers whether it took hold
     */
    public static void register(String hookKey, String mixin, BooleanSupplier setUp) {
        // A later registration of the same hook and mixin is dropped, even if the first never
        // becomes ready.
        ADAPTERS.putIfAbsent(new Key(hookKey, mixin), new Adapter(setUp));
    }

    /** Whether every one of the hook's handled mixins has an adapter that took hold; true for none. */
    public static boolean ready(String hookKey, Collection<String> mixins) {
        // Stops at the first unready mixin, so the set-ups of the mixins after it do not run on
        // this check.
        for (String mixin : mixins) {
            if (!ready(hookKey, mixin)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the mixin has an adapter on the hook that took hold. */
    public static boolean ready(String hookKey, String mixin) {
        Key key = new Key(hookKey, mixin);
        Adapter adapter = ADAPTERS.get(key);
        // With no registered adapter, the mixin is not ready and no set-up runs.
        return adapter != null && adapter.ready(key);
    }
}
