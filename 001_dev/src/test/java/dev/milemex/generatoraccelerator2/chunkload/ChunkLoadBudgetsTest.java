package dev.milemex.generatoraccelerator2.chunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.mixin.chunkload.DistanceManagerTicketsMixin;
import dev.milemex.generatoraccelerator2.mixin.chunkload.EntityLoadBudgetMixin;
import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ticket window and the entity-load budget, run through their mixin bodies as Mixin merges them into
 * DistanceManager and PersistentEntitySectionManager, with chunk-loading.toml loaded as GeneratorAccelerator.init does.
 */
class ChunkLoadBudgetsTest {
    static {
        // The loaded mods of the stand-in loader, shared by the tests of this run (see ViewMixinPluginTest).
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    @BeforeAll
    static void gameDir() throws Exception {
        // Set only when absent, so every test in the run shares one game directory.
        if (System.getProperty("ga2.gameDir") == null) {
            System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-chunkload").toString());
        }
        // what the mixin plugin records after inspecting the target: no foreign mixin on it
        HookTargets.record("chunkLoad.entityBudget", java.util.List.of());
    }

    private static void config(int window, int budgetMs) throws Exception {
        Path file = Platform.configDir().resolve(ConfigFiles.name("chunk-loading"));
        Files.createDirectories(file.getParent());
        // written whole, so the config watcher started by an earlier load never reads it half-written
        Path written = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), "[chunkLoading]\nplayerTicketWindow = " + window + "\nentityLoadBudgetMs = " + budgetMs + "\n");
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Registering loads the new values before the test reads them.
        ConfigManager.register(ChunkLoadConfig.SPEC, ConfigFiles.name("chunk-loading"));
    }

    /**
     * Reflects on the superclass of the anonymous subclass, the mixin class itself; the first
     * method with the name is taken, so overloads are not told apart.
     */
    private static Object call(Object self, String name, Object... args) throws Exception {
        for (Method m : self.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(self, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void theThrottlerGetsTheConfiguredWindowInsteadOfVanillasFour() throws Exception {
        config(8, 5);
        // 4 is vanilla's window handed in; the configured 8 comes back.
        assertEquals(8, call(new DistanceManagerTicketsMixin() {}, "ga2$ticketWindow", 4));
    }

    /** One tick of processPendingLoads over the inbox: each polled chunk takes 1.5 ms to add. */
    private static int tick(EntityLoadBudgetMixin manager, Queue<Integer> inbox) throws Exception {
        int[] added = {0};
        // Polls the queue, as the wrapped call does.
        Operation<Object> poll = args -> ((Queue<?>) args[0]).poll();
        Operation<Void> processPendingLoads = args -> {
            try {
                while (call(manager, "ga2$pollWithinBudget", inbox, poll) != null) {
                    added[0]++;
                    // Each add takes 1.5 ms, more than a 1 ms budget.
                    LockSupport.parkNanos(1_500_000);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return null;
        };
        // No manager instance is needed for the call, so null is passed.
        call(manager, "ga2$budgetedLoads", null, processPendingLoads);
        return added[0];
    }

    @Test
    void entityLoadsStopAtTheBudgetAndTheRestWaitsForTheNextTick() throws Exception {
        EntityLoadBudgetMixin manager = new EntityLoadBudgetMixin() {};
        Queue<Integer> inbox = new ArrayDeque<>();
        for (int i = 0; i < 6; i++) inbox.add(i);

        // budget 0 = vanilla: the whole inbox in one tick
        config(8, 0);
        assertEquals(6, tick(manager, inbox));
        assertTrue(inbox.isEmpty());

        for (int i = 0; i < 6; i++) inbox.add(i);
        config(8, 1);
        long deferred = ChunkLoadStats.ENTITY_DEFERRED.sum();
        // 1 ms: the first chunk always, the second poll comes 1.5 ms in and is deferred
        assertEquals(1, tick(manager, inbox));
        assertEquals(5, inbox.size());
        assertEquals(deferred + 1, ChunkLoadStats.ENTITY_DEFERRED.sum());
        // Counts the tick above; six chunks at one per tick take six ticks.
        int ticks = 1;
        while (!inbox.isEmpty()) {
            assertEquals(1, tick(manager, inbox));
            ticks++;
        }
        assertEquals(6, ticks);
        // Leaves the file at window 32 and budget 5 for the tests that follow.
        config(32, 5);
    }
}
