// Stand-in for Minecraft's ChunkAccess: only the members this project calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.ticks.TickContainerAccess;

/** A column of sections at one chunk position, with its heightmaps, block entities, structures and marks. */
public abstract class ChunkAccess implements BiomeManager.NoiseBiomeSource, LightChunk {
    protected final ChunkPos chunkPos;
    protected final UpgradeData upgradeData;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final ShortList[] postProcessing;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, net.minecraft.nbt.CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> structuresReferences = new HashMap<>();
    @Nullable protected BlendingData blendingData;
    @Nullable protected NoiseChunk noiseChunk;
    @Nullable private BiomeGenerationSettings carverBiomeSettings;
    protected long inhabitedTime;
    private volatile boolean unsaved;

    /** Sections missing from the given array (or all, when it is null) are made empty by the factory. */
    public ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            PalettedContainerFactory containerFactory, long inhabitedTime,
            @Nullable LevelChunkSection[] sections, @Nullable BlendingData blendingData) {
        this.chunkPos = pos;
        this.upgradeData = upgradeData;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        this.postProcessing = new ShortList[heightAccessor.getSectionsCount()];
        this.inhabitedTime = inhabitedTime;
        this.blendingData = blendingData;
        if (sections != null) {
            // A wrong length throws here, while Minecraft's chunk only logs a warning and fills
            // every section empty.
            if (sections.length != this.sections.length)
                throw new IllegalArgumentException("Could not set level chunk sections, array length is " + sections.length + " instead of " + this.sections.length);
            System.arraycopy(sections, 0, this.sections, 0, sections.length);
        }
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(containerFactory);
        }
    }

    public ChunkPos getPos() { return chunkPos; }

    @Override
    public int getMinY() { return levelHeightAccessor.getMinY(); }

    @Override
    public int getHeight() { return levelHeightAccessor.getHeight(); }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    /** The blocks that emit light where they are (NeoForge's form: the state's own emission, then the positional one). */
    public void findBlockLightSources(java.util.function.BiConsumer<BlockPos, BlockState> output) {
        findBlocks(state -> state.getLightEmission() != 0, (state, pos) -> state.getLightEmission(this, pos) != 0, output);
    }

    /** The blocks that pass both tests, section by section from the bottom, each in y, z, x order; one moving position. */
    public void findBlocks(java.util.function.Predicate<BlockState> predicate,
            java.util.function.BiPredicate<BlockState, BlockPos> positional, java.util.function.BiConsumer<BlockPos, BlockState> output) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int sectionY = getMinSectionY(); sectionY <= getMaxSectionY(); sectionY++) {
            LevelChunkSection section = getSection(getSectionIndexFromSectionY(sectionY));
            if (!section.maybeHas(predicate)) continue;
            BlockPos origin = SectionPos.of(chunkPos, sectionY).origin();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        pos.setWithOffset(origin, x, y, z);
                        if (predicate.test(state) && positional.test(state, pos)) output.accept(pos, state);
                    }
        }
    }

    /** The index of the highest section holding anything but air, or -1. */
    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return i;
        }
        return -1;
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() { return this; }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);

    /** Keeps a block entity's saved tag, at the position its x, y and z give, until it is loaded. */
    public void setBlockEntityNbt(net.minecraft.nbt.CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }

    public abstract ChunkStatus getPersistedStatus();

    public abstract TickContainerAccess<net.minecraft.world.level.block.Block> getBlockTicks();

    public abstract TickContainerAccess<net.minecraft.world.level.material.Fluid> getFluidTicks();

    /** The block and fluid ticks as they are saved. */
    public abstract TicksToSave getTicksForSerialization();

    public void markUnsaved() { unsaved = true; }

    public boolean isUnsaved() { return unsaved; }

    public boolean hasPrimedHeightmap(Heightmap.Types type) { return heightmaps.get(type) != null; }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
    }

    /** The highest block the heightmap counts in the column (x, z within the chunk), minY - 1 when none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // A missing heightmap is only created here, not primed from the chunk's blocks first as
        // Minecraft does.
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public ShortList[] getPostProcessing() { return postProcessing; }

    /** Remembers a position (as its packed offset within its section) for the full-chunk pass. */
    public void markPosForPostprocessing(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return;
        int index = getSectionIndex(pos.getY());
        if (postProcessing[index] == null) postProcessing[index] = new ShortArrayList();
        postProcessing[index].add(SectionPos.sectionRelativePos(pos));
    }

    public Map<Structure, StructureStart> getAllStarts() { return structureStarts; }

    @Nullable
    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }

    /** Packed positions of the chunks holding starts of the structure that reach this chunk. */
    public Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() { return structuresReferences; }

    public void addReferenceForStructure(Structure structure, long reference) {
        structuresReferences.computeIfAbsent(structure, s -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(reference);
    }

    public record TicksToSave(net.minecraft.world.ticks.SerializableTickContainer<net.minecraft.world.level.block.Block> blocks,
            net.minecraft.world.ticks.SerializableTickContainer<net.minecraft.world.level.material.Fluid> fluids) {
    }

    @Nullable
    public BelowZeroRetrogen getBelowZeroRetrogen() { return null; }

    public boolean isUpgrading() { return getBelowZeroRetrogen() != null; }

    @Nullable
    public BlendingData getBlendingData() { return blendingData; }

    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) noiseChunk = factory.apply(this);
        return noiseChunk;
    }

    public BiomeGenerationSettings carverBiome(Supplier<BiomeGenerationSettings> settings) {
        if (carverBiomeSettings == null) carverBiomeSettings = settings.get();
        return carverBiomeSettings;
    }

    /** Fills every section's biomes from the resolver. */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver,
                                    net.minecraft.world.level.biome.Climate.Sampler sampler) {
        int quartX = chunkPos.getMinBlockX() >> 2;
        int quartZ = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            sections[i].fillBiomesFromNoise(resolver, sampler, quartX, (getMinSectionY() + i) << 2, quartZ);
        }
    }

    /** The biome at quart coordinates, the y clamped into the chunk's sections. */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinY() >> 2;
        int maxQuart = minQuart + (getHeight() >> 2) - 1;
        int y = Math.max(minQuart, Math.min(maxQuart, quartY));
        int index = getSectionIndex(y << 2);
        return sections[index].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }
}
