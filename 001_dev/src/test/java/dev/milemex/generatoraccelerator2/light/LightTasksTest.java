package dev.milemex.generatoraccelerator2.light;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.parallellight.mixin.DataLayerStorageMapAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

/**
 * ThreadedLightTasksMixin: the light tasks of a ThreadedLevelLightEngine built as the chunk map builds it, taken
 * through the mixin's own queue onto the light thread, end with the light of the game's own task list.
 */
class LightTasksTest {

    /**
     * The accessors and the tasks mixin that are merged into the host the scenario runs in.
     */
    private static final String[] TASKS = {LightEngineAccessor.class.getName(),
            LayerLightSectionStorageAccessor.class.getName(), DataLayerStorageMapAccessor.class.getName(),
            "dev.milemex.generatoraccelerator2.mixin.light.ThreadedLightTasksMixin",
            "dev.milemex.generatoraccelerator2.mixin.light.ThreadedLightEngineInvoker"};

    /** Runs in a host of its own, with the tasks mixin merged. */
    static final class Scenario {
        /** The block and sky light once the tasks have run; the tasks the mixin queued; whether any is left. */
        static Object[] light() throws ReflectiveOperationException {
            FastLightTest.World world = new FastLightTest.World(7);
            ThreadedLevelLightEngine engine = new ThreadedLevelLightEngine(world, true, true);
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    // Light is enabled and empty block and sky layers are queued for sections 0 to
                    // 2 of the 3x3 chunks before any check, so the checks have sections to write
                    // into.
                    engine.setLightEnabled(new ChunkPos(cx, cz), true);
                    for (int sy = 0; sy < 3; sy++) {
                        engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(cx, sy, cz), new DataLayer());
                        engine.queueSectionData(LightLayer.SKY, SectionPos.of(cx, sy, cz), new DataLayer());
                    }
                }
            }
            // The section data must be in place before the lamps and sky columns are checked.
            settle(engine);
            for (BlockPos lamp : world.lamps) engine.checkBlock(lamp);
            // The sky reaches down each open column.
            for (int x = -16; x < 32; x++)
                for (int z = -16; z < 32; z++)
                    for (int y = 47; y >= 0 && world.open(x, y, z); y--) engine.checkBlock(new BlockPos(x, y, z));
            settle(engine);
            // The second value is the number of tasks the mixin queued; the third tells whether
            // any task is still waiting.
            return new Object[] {FastLightTest.Scenario.levels(engine), LightTasks.snapshot()[0],
                    ((Ga2LightTasks) engine).ga2$hasTasks()};
        }

        /** As the main thread waits on a chunk's light step: polls the engine until the tasks queued so far have run. */
        static void settle(ThreadedLevelLightEngine engine) {
            // The future completes once the tasks queued so far have run; the loop drives the
            // engine itself until then.
            CompletableFuture<?> done = engine.waitForPendingTasks(0, 0);
            while (!done.isDone()) engine.tryScheduleUpdate();
        }
    }

    private static Object[] light(boolean direct) throws Throwable {
        // The mixin reads this property to choose its own queue; it is cleared in finally, so a
        // failed run leaves the next one on the default.
        System.setProperty("generatoraccelerator2.directLightTasks", String.valueOf(direct));
        try {
            return (Object[]) MixinTestHost.call(Scenario.class, "light", MixinTestHost.PLUGIN, TASKS);
        } finally {
            System.clearProperty("generatoraccelerator2.directLightTasks");
        }
    }

    @Test
    void queuedTasksGiveTheLightOfTheGamesTaskList() throws Throwable {
        Object[] game = light(false);
        Object[] queued = light(true);
        // With the game's list, the mixin queues nothing.
        assertEquals(0L, game[1]);
        // Over a thousand queued tasks shows the light really went through the mixin's queue.
        assertTrue((Long) queued[1] > 1000, "queued " + queued[1]);
        assertEquals(false, queued[2]);
        byte[] lit = (byte[]) game[0];
        // Both kinds of light reach 15 and spread from there.
        for (int part = 0; part < 2; part++) {
            java.util.Set<Byte> seen = new java.util.HashSet<>();
            // Each light kind takes 27 sections (3x3 chunks, 3 sections high) of 4096 values,
            // first block, then sky.
            for (int i = part * 27 * 4096; i < (part + 1) * 27 * 4096; i++) seen.add(lit[i]);
            // Finding 15, 7 and 1 shows the light spread out from its sources down to the lowest
            // levels.
            assertTrue(seen.contains((byte) 15) && seen.contains((byte) 7) && seen.contains((byte) 1), seen.toString());
        }
        // The queued run must give the same light, byte for byte.
        assertArrayEquals(lit, (byte[]) queued[0]);
    }
}
