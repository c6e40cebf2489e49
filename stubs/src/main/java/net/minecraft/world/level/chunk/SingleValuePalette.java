// Stand-in for Minecraft's SingleValuePalette: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

/** A palette of one value, id 0. */
public class SingleValuePalette<T> implements Palette<T> {
    private T value;

    public SingleValuePalette(List<T> values) {
        // This stub keeps the first value and drops any others. Minecraft rejects a list that
        // holds more than one value.
        if (!values.isEmpty()) this.value = values.get(0);
    }

    public static <A> Palette<A> create(int bits, List<A> values) { return new SingleValuePalette<>(values); }

    @Override
    public int idFor(T value, PaletteResize<T> resizer) {
        if (this.value == null || this.value == value) {
            this.value = value;
            return 0;
        }
        return resizer.onResize(1, value);
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) { return filter.test(value); }

    @Override
    public T valueFor(int id) {
        if (value == null || id != 0) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
        return value;
    }

    @Override
    public int getSize() { return 1; }

    @Override
    public void write(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map) {
        if (value == null) throw new IllegalStateException("Use of an uninitialized palette");
        buf.writeVarInt(map.getId(value));
    }

    @Override
    public int getSerializedSize(net.minecraft.core.IdMap<T> map) {
        if (value == null) throw new IllegalStateException("Use of an uninitialized palette");
        return net.minecraft.network.FriendlyByteBuf.getVarIntSize(map.getId(value));
    }

    @Override
    public Palette<T> copy() { return new SingleValuePalette<>(value == null ? List.of() : List.of(value)); }
}
