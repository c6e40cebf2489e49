// Stand-in for Minecraft's ResourceKey: only the members this project calls.
package net.minecraft.resources;

import java.util.Objects;
import net.minecraft.core.Registry;

public class ResourceKey<T> {
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        // Makes a new key each call, compared by value, where Minecraft interns keys and hands
        // back one shared instance.
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id);
    }

    public Identifier identifier() { return identifier; }

    public Identifier registry() { return registryName; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.identifier.equals(identifier);
    }

    @Override
    public int hashCode() { return Objects.hash(registryName, identifier); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
