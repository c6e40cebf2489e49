// Stand-in for Minecraft's RegionStorageInfo: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Which level and which kind of data ("chunk", "entities", "poi") a region storage holds. */
public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {
}
