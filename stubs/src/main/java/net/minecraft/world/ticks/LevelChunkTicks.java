// Stand-in for Minecraft's LevelChunkTicks: only the members this project calls.
package net.minecraft.world.ticks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** The ticks scheduled in a full chunk. */
public class LevelChunkTicks<T> implements TickContainerAccess<T>, SerializableTickContainer<T> {
    private final Queue<ScheduledTick<T>> tickQueue = new ArrayDeque<>();
    /** Ticks read from a save, not yet scheduled. */
    private List<SavedTick<T>> pendingTicks = new ArrayList<>();

    /** The ticks saved in {@code list}, held as pending until the chunk schedules them. */
    public static <T> LevelChunkTicks<T> load(ListTag list, Function<String, Optional<T>> idParser, ChunkPos pos) {
        LevelChunkTicks<T> ticks = new LevelChunkTicks<>();
        for (Tag entry : list) {
            if (entry instanceof CompoundTag tag) SavedTick.load(tag, idParser).ifPresent(ticks.pendingTicks::add);
        }
        return ticks;
    }

    @Override
    public void schedule(ScheduledTick<T> tick) { tickQueue.add(tick); }

    /** The pending ticks as they were loaded, then the scheduled ones. */
    @Override
    public Tag save(long gameTime, Function<T, String> idGetter) {
        ListTag list = new ListTag();
        for (SavedTick<T> tick : pendingTicks) list.add(tick.save(idGetter));
        for (ScheduledTick<T> tick : tickQueue) list.add(SavedTick.saveTick(tick, idGetter, gameTime));
        return list;
    }

}
