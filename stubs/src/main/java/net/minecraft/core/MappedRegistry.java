// Stand-in for Minecraft's MappedRegistry: a registry that holds its entries in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds an entry under the next id and returns its holder. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // Refuses nothing: a repeated key or value replaces the earlier entry in the lookup maps
        // while byId keeps both, so size() counts both, and there is no freezing. Minecraft's
        // MappedRegistry throws IllegalStateException on a repeated key or value and on any write
        // once frozen.
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public T getValue(ResourceKey<T> k) { return k == null ? null : getValue(k.identifier()); }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byLocation.get(id)); }

    @Override public boolean containsKey(ResourceKey<T> k) { return byLocation.containsKey(k.identifier()); }

    @Override public boolean containsKey(Identifier id) { return byLocation.containsKey(id); }

    @Override public Set<Identifier> keySet() { return byLocation.keySet(); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().collect(Collectors.toMap(Holder.Reference::key, Holder.Reference::value,
            (a, b) -> a, LinkedHashMap::new)).entrySet();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public int getId(T value) { return toId.getOrDefault(value, DEFAULT); }

    @Override
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override public int size() { return byId.size(); }

    @Override
    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }
}
