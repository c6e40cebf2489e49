// Stand-in for Minecraft's HashMapPalette: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A palette of at most 2^bits values, found by identity hash. */
public class HashMapPalette<T> implements Palette<T> {
    private final List<T> byId;
    private final Map<T, Integer> ids;
    private final int bits;

    public HashMapPalette(int bits, List<T> values) {
        this(bits, new ArrayList<>(), new IdentityHashMap<>());
        for (T v : values) add(v);
    }

    private HashMapPalette(int bits, List<T> byId, Map<T, Integer> ids) {
        this.bits = bits;
        this.byId = byId;
        this.ids = ids;
    }

    public static <A> Palette<A> create(int bits, List<A> values) { return new HashMapPalette<>(bits, values); }

    private int add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
        return byId.size() - 1;
    }

    @Override
    public int idFor(T value, PaletteResize<T> resizer) {
        Integer id = ids.get(value);
        if (id != null) return id;
        if (byId.size() >= 1 << bits) return resizer.onResize(bits + 1, value);
        return add(value);
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) {
        for (T v : byId) if (filter.test(v)) return true;
        return false;
    }

    @Override
    public T valueFor(int id) {
        if (id >= 0 && id < byId.size()) return byId.get(id);
        throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    }

    @Override
    public int getSize() { return byId.size(); }

    @Override
    public void write(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map) {
        buf.writeVarInt(byId.size());
        for (T v : byId) buf.writeVarInt(map.getId(v));
    }

    @Override
    public int getSerializedSize(net.minecraft.core.IdMap<T> map) {
        int bytes = net.minecraft.network.FriendlyByteBuf.getVarIntSize(byId.size());
        for (T v : byId) bytes += net.minecraft.network.FriendlyByteBuf.getVarIntSize(map.getId(v));
        return bytes;
    }

    @Override
    public Palette<T> copy() { return new HashMapPalette<>(bits, new ArrayList<>(byId), new IdentityHashMap<>(ids)); }
}
