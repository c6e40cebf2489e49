/*
 * Checks the order in which StepLane hands tasks to a worker, and how it reads a step's level. The
 * first test fills every background worker with a blocking task, queues four lane tasks in a mixed
 * order and frees one worker. That worker runs the holding task first, then level 5, level 40 and
 * UNKNOWN. The second test reads a chunk's level from the holder at its position in the cache, and
 * checks that currentExecutor is set only inside withLevel.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.junit.jupiter.api.Test;

/** The step lane ChunkStatusTasksMixin and ParallelSteps post generation steps to. */
class StepLaneTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    @Test
    void aFreeWorkerTakesHeldTasksThenTheLowestLevelFirst() throws Exception {
        // One blocking task is submitted per common-pool worker, so no worker is free when the
        // lane tasks are queued.
        int workers = ForkJoinPool.commonPool().getParallelism();
        CountDownLatch[] hold = new CountDownLatch[workers];
        // Each blocker counts down as it starts, so the await below proves every worker is
        // occupied.
        CountDownLatch busy = new CountDownLatch(workers);
        for (int i = 0; i < workers; i++) {
            CountDownLatch h = hold[i] = new CountDownLatch(1);
            Util.backgroundExecutor().execute(() -> {
                busy.countDown();
                try {
                    // Capped at 10 s, so a failed assertion cannot keep the workers blocked for
                    // good.
                    h.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch all = new CountDownLatch(4);
        // Submission order differs from the expected run order, so the result reflects the lane's
        // ordering rather than arrival.
        StepLane.execute(40, () -> { ran.add("level 40"); all.countDown(); });
        StepLane.executor(StepLane.UNKNOWN).execute(() -> { ran.add("unknown"); all.countDown(); });
        StepLane.execute(5, () -> { ran.add("level 5"); all.countDown(); });
        StepLane.executeHolding(() -> { ran.add("holding"); all.countDown(); });
        // one worker comes free and drains the lane alone
        hold[0].countDown();
        assertTrue(all.await(5, TimeUnit.SECONDS));
        // The remaining blockers are released so the shared background executor is free again.
        for (int i = 1; i < workers; i++) hold[i].countDown();
        assertEquals(List.of("holding", "level 5", "level 40", "unknown"), ran);
    }

    @Test
    void aStepsLevelIsItsHoldersQueueLevel() {
        // A chunk at 1,0 on a 16-block-high accessor starting at y 0.
        ChunkAccess inside = new ProtoChunk(new ChunkPos(1, 0), net.minecraft.world.level.chunk.UpgradeData.EMPTY,
                new net.minecraft.world.level.LevelHeightAccessor() {
                    @Override public int getMinY() { return 0; }
                    @Override public int getHeight() { return 16; }
                }, new net.minecraft.world.level.chunk.PalettedContainerFactory(
                        net.minecraft.world.level.chunk.Strategy.createForBlockStates(new net.minecraft.core.IdMapper<>()),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), null,
                        net.minecraft.world.level.chunk.Strategy.createForBiomes(new net.minecraft.core.IdMapper<>()), null, null), null);
        // The cache spans -1..1 around 0,0. Only x == 1 gets a holder, at level 12, so the chunk
        // at 1,0 finds it.
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(0, 0, 1,
                (x, z) -> x == 1 ? new ChunkHolder(new ChunkPos(x, z), 12) : null);
        assertEquals(12, StepLane.level(cache, inside));
        // Centred at 10,10 with radius 1, this cache spans 9..11, so 1,0 lies outside it and the
        // level is UNKNOWN.
        StaticCache2D<GenerationChunkHolder> elsewhere = StaticCache2D.create(10, 10, 1, (x, z) -> null);
        assertEquals(StepLane.UNKNOWN, StepLane.level(elsewhere, inside));

        // Outside withLevel there is no current executor, before the call and again after it.
        assertNull(StepLane.currentExecutor());
        assertNotNull(StepLane.withLevel(12, StepLane::currentExecutor));
        assertNull(StepLane.currentExecutor());
    }
}
