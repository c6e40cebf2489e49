// Stand-in for Minecraft's ProtoChunkTicks: only the members this project calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** The ticks scheduled in a chunk that is still generating, kept as saved ticks with no delay. */
public class ProtoChunkTicks<T> implements TickContainerAccess<T>, SerializableTickContainer<T> {
    private final List<SavedTick<T>> ticks = new ArrayList<>();

    /** The ticks saved in {@code list}. */
    public static <T> ProtoChunkTicks<T> load(ListTag list, Function<String, Optional<T>> idParser, ChunkPos pos) {
        ProtoChunkTicks<T> ticks = new ProtoChunkTicks<>();
        for (Tag entry : list) {
            if (entry instanceof CompoundTag tag) SavedTick.load(tag, idParser).ifPresent(ticks.ticks::add);
        }
        return ticks;
    }

    @Override
    public void schedule(ScheduledTick<T> tick) { ticks.add(new SavedTick<>(tick.type(), tick.pos(), 0, tick.priority())); }

    public List<SavedTick<T>> scheduledTicks() { return ticks; }

    @Override
    public Tag save(long gameTime, Function<T, String> idGetter) {
        ListTag list = new ListTag();
        for (SavedTick<T> tick : ticks) list.add(tick.save(idGetter));
        return list;
    }
}
