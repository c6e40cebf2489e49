// Stand-in for Minecraft's SavedTick: only the members this project calls.
package net.minecraft.world.ticks;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** A scheduled tick as saved: what ticks, where, after how many game ticks, and its priority. */
public record SavedTick<T>(T type, BlockPos pos, int delay, TickPriority priority) {
    /** The tag of a tick due at {@code triggerTick}, its delay counted from {@code gameTime}. */
    public static <T> Tag saveTick(ScheduledTick<T> tick, Function<T, String> idGetter, long gameTime) {
        return write(idGetter.apply(tick.type()), tick.pos(), (int) (tick.triggerTick() - gameTime), tick.priority());
    }

    public Tag save(Function<T, String> idGetter) {
        return write(idGetter.apply(type), pos, delay, priority);
    }

    private static CompoundTag write(String id, BlockPos pos, int delay, TickPriority priority) {
        CompoundTag tag = new CompoundTag();
        tag.putString("i", id);
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        tag.putInt("t", delay);
        tag.putInt("p", priority.ordinal() - TickPriority.NORMAL.ordinal());
        return tag;
    }

    /** The tick saved in {@code tag}, or empty when its type is unknown. */
    static <T> Optional<SavedTick<T>> load(CompoundTag tag, Function<String, Optional<T>> idParser) {
        // A "p" outside -3 to 3 throws here; Minecraft clamps it to the end priority.
        return idParser.apply(tag.getStringOr("i", "")).map(type -> new SavedTick<>(type,
                new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag.getIntOr("t", 0),
                TickPriority.values()[tag.getIntOr("p", 0) + TickPriority.NORMAL.ordinal()]));
    }
}
