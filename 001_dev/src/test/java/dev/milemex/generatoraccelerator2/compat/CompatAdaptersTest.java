package dev.milemex.generatoraccelerator2.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Readiness of a hook from the adapters registered for its handled mixins, as HookTargets and FeatureTargets ask it. */
class CompatAdaptersTest {

    @Test
    void registeredAdapterMakesItsHookReady() {
        AtomicInteger setUps = new AtomicInteger();
        // Counts each set-up call; the lambda still returns true.
        CompatAdapters.register("test.ready", "a.Mixin", () -> setUps.incrementAndGet() > 0);

        // Every handled mixin needs an adapter before the hook is ready.
        assertFalse(CompatAdapters.ready("test.ready", List.of("a.Mixin", "b.Mixin")), "b.Mixin has no adapter");
        CompatAdapters.register("test.ready", "b.Mixin", () -> true);
        assertTrue(CompatAdapters.ready("test.ready", List.of("a.Mixin", "b.Mixin")));
        // The single-mixin form answers from the same registrations.
        assertTrue(CompatAdapters.ready("test.ready", "a.Mixin"));
        // a set-up that took hold runs once
        assertEquals(1, setUps.get());
        // keyed by hook and mixin: the same mixin on another hook is not ready
        assertFalse(CompatAdapters.ready("test.other", "a.Mixin"));
        // no handled mixins: nothing to wait for
        assertTrue(CompatAdapters.ready("test.none", List.of()));
    }

    @Test
    void failedOrThrowingSetUpKeepsTheHookOff() {
        // Registrations are shared by every test, so each test uses its own hook names.
        CompatAdapters.register("test.off", "c.Mixin", () -> false);
        CompatAdapters.register("test.off", "d.Mixin", () -> {
            throw new IllegalStateException("handler not found");
        });

        assertFalse(CompatAdapters.ready("test.off", "c.Mixin"));
        // The exception stays inside ready, which reports the hook as not ready.
        assertFalse(CompatAdapters.ready("test.off", "d.Mixin"));
    }
}
