// Stand-in for Minecraft's GlobalPalette: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.IdMap;

/** The registry's own ids used as palette ids. */
public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) { this.registry = registry; }

    @Override
    public int idFor(T value, PaletteResize<T> resizer) {
        int id = registry.getId(value);
        return id == -1 ? 0 : id;
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) { return true; }

    @Override
    public T valueFor(int id) {
        T value = registry.byId(id);
        if (value == null) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
        return value;
    }

    @Override
    public int getSize() { return registry.size(); }

    /** Nothing: the ids are the registry's own. */
    @Override
    public void write(net.minecraft.network.FriendlyByteBuf buf, IdMap<T> map) {
    }

    @Override
    public int getSerializedSize(IdMap<T> map) { return 0; }

    @Override
    public Palette<T> copy() { return this; }
}
