// Stand-in for Minecraft's LinearPalette: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** A palette of at most 2^bits values, searched in order. */
public class LinearPalette<T> implements Palette<T> {
    private final T[] values;
    private final int bits;
    private int size;

    @SuppressWarnings("unchecked")
    public LinearPalette(int bits, List<T> values) {
        this.values = (T[]) new Object[1 << bits];
        this.bits = bits;
        if (values.size() > this.values.length) throw new IllegalArgumentException("Can't initialize LinearPalette of size " + values.size());
        for (T v : values) this.values[size++] = v;
    }

    private LinearPalette(T[] values, int bits, int size) {
        this.values = values;
        this.bits = bits;
        this.size = size;
    }

    public static <A> Palette<A> create(int bits, List<A> values) { return new LinearPalette<>(bits, values); }

    @Override
    public int idFor(T value, PaletteResize<T> resizer) {
        for (int i = 0; i < size; i++) if (values[i] == value) return i;
        if (size < values.length) {
            values[size] = value;
            return size++;
        }
        return resizer.onResize(bits + 1, value);
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) {
        for (int i = 0; i < size; i++) if (filter.test(values[i])) return true;
        return false;
    }

    @Override
    public T valueFor(int id) {
        if (id >= 0 && id < size) return values[id];
        throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    }

    @Override
    public int getSize() { return size; }

    /** Replaces the entries with those read from buf, as ids in map. */
    public void read(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map) {
        size = buf.readVarInt();
        for (int i = 0; i < size; i++) values[i] = map.byId(buf.readVarInt());
    }

    @Override
    public void write(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map) {
        buf.writeVarInt(size);
        for (int i = 0; i < size; i++) buf.writeVarInt(map.getId(values[i]));
    }

    @Override
    public int getSerializedSize(net.minecraft.core.IdMap<T> map) {
        int bytes = net.minecraft.network.FriendlyByteBuf.getVarIntSize(size);
        for (int i = 0; i < size; i++) bytes += net.minecraft.network.FriendlyByteBuf.getVarIntSize(map.getId(values[i]));
        return bytes;
    }

    @Override
    public Palette<T> copy() { return new LinearPalette<>(values.clone(), bits, size); }

    @Override
    public String toString() { return "LinearPalette" + Arrays.toString(Arrays.copyOf(values, size)); }
}
