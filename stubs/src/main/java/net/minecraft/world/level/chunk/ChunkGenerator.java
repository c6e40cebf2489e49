// Stand-in for Minecraft's ChunkGenerator: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.RandomState;

/** Makes a level's chunks: its biome source, and the generation settings of each biome. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;
    private final Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;
    /** The features of each decoration step; the stand-in's generation settings have no steps, so the list is empty. */
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep = List::of;

    public ChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, biome -> biome.value().getGenerationSettings());
    }

    public ChunkGenerator(BiomeSource biomeSource, Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter) {
        this.biomeSource = biomeSource;
        this.generationSettingsGetter = generationSettingsGetter;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) { return generationSettingsGetter.apply(biome); }

    public abstract int getSeaLevel();

    public abstract void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk);
}
