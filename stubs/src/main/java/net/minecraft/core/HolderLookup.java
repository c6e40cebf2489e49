// Stand-in for Minecraft's HolderLookup: only named as a type by this project.
package net.minecraft.core;

/**
 * Provider is empty in this stub; Minecraft's Provider has methods to look up registries.
 */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** Stand-in for HolderLookup.Provider: access to registries by key. */
    interface Provider {
    }
}
