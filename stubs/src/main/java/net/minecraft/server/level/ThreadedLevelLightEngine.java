// Stand-in for Minecraft's ThreadedLevelLightEngine: only the members this project calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The server's light engine: light calls join a task list (no chunk-priority dispatcher is modeled,
 * so a task joins the list at once), and an update runs the tasks before and after the propagation.
 * Updates run through an executor on the caller's thread.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final ConsecutiveExecutor consecutiveExecutor = new ConsecutiveExecutor(Runnable::run, "light");
    private final ObjectList<Pair<TaskType, Runnable>> lightTasks = new ObjectArrayList<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();

    public ThreadedLevelLightEngine(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        super(chunkSource, hasBlockLight, hasSkyLight);
    }

    @Override
    public void checkBlock(BlockPos pos) {
        BlockPos at = pos.immutable();
        addTask(SectionPos.blockToSectionCoord(at.getX()), SectionPos.blockToSectionCoord(at.getZ()), TaskType.PRE_UPDATE, () -> super.checkBlock(at));
    }

    /**
     * Minecraft's also clears the chunk's queued light data and marks its sections empty; this
     * stub only disables light.
     */
    protected void updateChunkStatus(ChunkPos pos) {
        addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> {
            super.retainData(pos, false);
            super.setLightEnabled(pos, false);
        });
    }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) {
        addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> super.updateSectionStatus(pos, sectionEmpty));
    }

    @Override
    public void propagateLightSources(ChunkPos pos) {
        addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> super.propagateLightSources(pos));
    }

    @Override
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> super.setLightEnabled(pos, enabled));
    }

    @Override
    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> super.queueSectionData(layer, pos, data));
    }

    @Override
    public void retainData(ChunkPos pos, boolean retain) {
        addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> super.retainData(pos, retain));
    }

    private void addTask(int x, int z, TaskType type, Runnable task) {
        addTask(x, z, () -> 0, type, task);
    }

    /** Adds the task to the list; a full batch is run at once. */
    private void addTask(int x, int z, IntSupplier level, TaskType type, Runnable task) {
        lightTasks.add(Pair.of(type, task));
        if (lightTasks.size() >= 1000) runUpdate();
    }

    /** Enables the chunk's light once the update runs; completes with the chunk. */
    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lighted) {
        // Minecraft's first marks the chunk's non-air sections as not empty; this stub does not.
        ChunkPos pos = chunk.getPos();
        return CompletableFuture.supplyAsync(() -> {
            super.setLightEnabled(pos, lighted);
            super.retainData(pos, false);
            return chunk;
        }, task -> addTask(pos.x(), pos.z(), TaskType.POST_UPDATE, task));
    }

    /** Propagates the chunk's light sources (unless already lit); completes with the chunk after the update. */
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
        ChunkPos pos = chunk.getPos();
        if (!lighted) addTask(pos.x(), pos.z(), TaskType.PRE_UPDATE, () -> super.propagateLightSources(pos));
        return CompletableFuture.supplyAsync(() -> {
            super.retainData(pos, false);
            return chunk;
        }, task -> addTask(pos.x(), pos.z(), TaskType.POST_UPDATE, task));
    }

    /** Completes after the next update has run the tasks queued before it. */
    public CompletableFuture<?> waitForPendingTasks(int x, int z) {
        return CompletableFuture.runAsync(() -> {}, task -> addTask(x, z, TaskType.POST_UPDATE, task));
    }

    /** Runs an update when there are tasks or pending light work. */
    public void tryScheduleUpdate() {
        if ((!lightTasks.isEmpty() || super.hasLightWork()) && scheduled.compareAndSet(false, true)) {
            consecutiveExecutor.schedule(() -> {
                runUpdate();
                scheduled.set(false);
            });
        }
    }

    /** Up to 1000 tasks: those before the update, the light propagation, then those after it. */
    private void runUpdate() {
        int count = Math.min(lightTasks.size(), 1000);
        ObjectListIterator<Pair<TaskType, Runnable>> it = lightTasks.iterator();
        int i;
        for (i = 0; it.hasNext() && i < count; i++) {
            Pair<TaskType, Runnable> task = it.next();
            if (task.getFirst() == TaskType.PRE_UPDATE) task.getSecond().run();
        }
        it.back(i);
        super.runLightUpdates();
        for (i = 0; it.hasNext() && i < count; i++) {
            Pair<TaskType, Runnable> task = it.next();
            if (task.getFirst() == TaskType.POST_UPDATE) task.getSecond().run();
            it.remove();
        }
    }

    enum TaskType {
        PRE_UPDATE,
        POST_UPDATE
    }
}
