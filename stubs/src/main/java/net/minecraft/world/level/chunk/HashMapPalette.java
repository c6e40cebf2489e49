// Stand-in for Minecraft's HashMapPalette: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.CrudeIncrementalIntIdentityHashBiMap;

/** A palette of at most 2^bits values, found by identity hash. */
public class HashMapPalette<T> implements Palette<T> {
    private final CrudeIncrementalIntIdentityHashBiMap<T> values = new CrudeIncrementalIntIdentityHashBiMap<>();
    private final int bits;

    public HashMapPalette(int bits, List<T> values) {
        this.bits = bits;
        for (T v : values) this.values.add(v);
    }

    public static <A> Palette<A> create(int bits, List<A> values) { return new HashMapPalette<>(bits, values); }

    /** A value not yet held is added; past 2^bits entries the resizer takes it. */
    @Override
    public int idFor(T value, PaletteResize<T> resizer) {
        int id = values.getId(value);
        if (id == -1) {
            id = values.add(value);
            if (id >= 1 << bits) id = resizer.onResize(bits + 1, value);
        }
        return id;
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) {
        for (T v : values) if (filter.test(v)) return true;
        return false;
    }

    @Override
    public T valueFor(int id) {
        T value = values.byId(id);
        if (value == null) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
        return value;
    }

    @Override
    public int getSize() { return values.size(); }

    /** Replaces the entries with those read from buf, as ids in map. */
    public void read(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map) {
        values.clear();
        int size = buf.readVarInt();
        for (int i = 0; i < size; i++) values.add(map.byId(buf.readVarInt()));
    }

    @Override
    public void write(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map) {
        buf.writeVarInt(values.size());
        for (T v : values) buf.writeVarInt(map.getId(v));
    }

    @Override
    public int getSerializedSize(net.minecraft.core.IdMap<T> map) {
        int bytes = net.minecraft.network.FriendlyByteBuf.getVarIntSize(values.size());
        for (T v : values) bytes += net.minecraft.network.FriendlyByteBuf.getVarIntSize(map.getId(v));
        return bytes;
    }

    @Override
    public Palette<T> copy() {
        HashMapPalette<T> copy = new HashMapPalette<>(bits, List.of());
        for (T v : values) copy.values.add(v);
        return copy;
    }
}
