// Stand-in for Minecraft's Palette: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

/** Maps the small ids stored in a container's bit storage to values. */
public interface Palette<T> {
    /** The id of the value, adding it (and asking resizer for a bigger palette when full). */
    int idFor(T value, PaletteResize<T> resizer);

    boolean maybeHas(Predicate<T> filter);

    T valueFor(int id);

    int getSize();

    Palette<T> copy();

    /** Writes the entries as VarInt ids of the global map. */
    void write(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.core.IdMap<T> map);

    int getSerializedSize(net.minecraft.core.IdMap<T> map);

    /** Makes a palette of the given bits holding the given values. */
    interface Factory {
        <A> Palette<A> create(int bits, List<A> values);
    }
}
