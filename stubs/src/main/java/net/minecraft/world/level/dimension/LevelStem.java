// Stand-in for Minecraft's LevelStem: only the members this project calls.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    public static final ResourceKey<LevelStem> OVERWORLD =
            ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace("overworld"));
}
