/*
 * Checks TemplateLoads.get, which wraps the game's Map.computeIfAbsent that loads a structure
 * template by id. With a ConcurrentHashMap, six threads released together must cause a single load
 * and all receive the same object. A load that returns null is not stored, so a later call tries
 * again. With a plain HashMap the game's own call takes over and still stores what it loads.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplateLoadsTest {

    /** The game's call: Map.computeIfAbsent(id, load). */
    @SuppressWarnings("unchecked")
    private static final Operation<Object> ORIGINAL =
            args -> ((Map<Object, Object>) args[0]).computeIfAbsent(args[1], (Function<Object, Object>) args[2]);

    @BeforeAll
    static void inspected() {
        HookTargets.record(HookTargets.STRUCTURE_TEMPLATE_LOADS, List.of());
    }

    @Test
    void concurrentMissesLoadATemplateOnceAndAllGetThatTemplate() throws Exception {
        // A concurrent map, the case in which TemplateLoads itself handles the lookup.
        Map<Object, Object> templates = new ConcurrentHashMap<>();
        Identifier id = Identifier.parse("minecraft:village/plains/houses/plains_small_house_1");
        AtomicInteger loads = new AtomicInteger();
        // Holds all six tasks until countDown, so their calls to get overlap.
        CountDownLatch start = new CountDownLatch(1);
        Function<Object, Object> load = key -> {
            loads.incrementAndGet();
            try {
                Thread.sleep(20); // a slow read, so the other threads arrive while it runs
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "template of " + key;
        };
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<Object>> got = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                got.add(pool.submit(() -> {
                    start.await();
                    return TemplateLoads.get(templates, id, load, ORIGINAL);
                }));
            }
            start.countDown();
            // Each wait is bounded at ten seconds, so a hang fails the test instead of blocking
            // it.
            Object first = got.get(0).get(10, TimeUnit.SECONDS);
            for (Future<Object> f : got) assertSame(first, f.get(10, TimeUnit.SECONDS));
            assertEquals("template of " + id, first);
        } finally {
            pool.shutdownNow();
        }
        // After all six threads returned, the loader ran exactly once.
        assertEquals(1, loads.get());
        // A later call returns the stored template; the loader giving "again" is not used.
        assertSame(templates.get(id), TemplateLoads.get(templates, id, key -> "again", ORIGINAL));
    }

    @Test
    void aMissingTemplateIsNotKeptAndAPlainMapTakesTheGamesCall() {
        Map<Object, Object> templates = new ConcurrentHashMap<>();
        Identifier id = Identifier.parse("minecraft:missing");
        // The loader finds nothing: get returns null and stores no entry.
        assertNull(TemplateLoads.get(templates, id, key -> null, ORIGINAL));
        // Because nothing was kept, the same id loads again and now gets a value.
        assertEquals("found", TemplateLoads.get(templates, id, key -> "found", ORIGINAL), "tried again");

        Map<Object, Object> plain = new HashMap<>();
        AtomicInteger loads = new AtomicInteger();
        // With a HashMap the call goes to ORIGINAL, whose computeIfAbsent stores the first load's
        // "t1".
        TemplateLoads.get(plain, id, key -> "t" + loads.incrementAndGet(), ORIGINAL);
        assertEquals("t1", plain.get(id));
    }
}
