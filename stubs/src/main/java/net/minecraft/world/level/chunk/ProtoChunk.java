// Stand-in for Minecraft's ProtoChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

/** A chunk that is still generating: its status, carving mask and ticks travel with it. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    @Nullable private CarvingMask carvingMask;
    @Nullable private BelowZeroRetrogen belowZeroRetrogen;
    private final ProtoChunkTicks<Block> blockTicks;
    private final ProtoChunkTicks<Fluid> fluidTicks;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            PalettedContainerFactory containerFactory, @Nullable BlendingData blendingData) {
        this(pos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), heightAccessor, containerFactory, blendingData);
    }

    /** Sections of air and plains, with the biome ids of the registry. */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes, @Nullable BlendingData blendingData) {
        this(pos, upgradeData, heightAccessor, containers(biomes), blendingData);
    }

    private static PalettedContainerFactory containers(net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes) {
        Strategy<BlockState> states = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        BlockState air = Blocks.AIR.defaultBlockState();
        Strategy<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomeStrategy = Strategy.createForBiomes(biomes.asHolderIdMap());
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> plains = biomes.getOrThrow(net.minecraft.world.level.biome.Biomes.PLAINS);
        // Both codecs given to the factory fail on every encode or decode in this stub.
        // Minecraft's factory carries working codecs for block states and biomes.
        return new PalettedContainerFactory(states, air, PalettedContainer.codecRW(BlockState.CODEC, states, air),
                biomeStrategy, plains, PalettedContainer.codecRO(biomes.holderByNameCodec(), biomeStrategy, plains));
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, @Nullable LevelChunkSection[] sections,
            ProtoChunkTicks<Block> blockTicks, ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor heightAccessor,
            PalettedContainerFactory containerFactory, @Nullable BlendingData blendingData) {
        super(pos, upgradeData, heightAccessor, containerFactory, 0L, sections, blendingData);
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunkSection section = getSection(getSectionIndex(y));
        return section.hasOnlyAir() ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Fluids.EMPTY.defaultFluidState();
        LevelChunkSection section = getSection(getSectionIndex(y));
        return section.hasOnlyAir() ? Fluids.EMPTY.defaultFluidState() : section.getFluidState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Sets the state in its section; returns the old state, or null outside the build height. */
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunkSection section = getSection(getSectionIndex(y));
        if (section.hasOnlyAir() && state.is(Blocks.AIR)) return state;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        // Minecraft's ProtoChunk updates lighting after this step once the status is at or past
        // light initialisation, for example by checking the changed block. This stub skips that
        // and only updates the heightmaps.
        BlockState old = section.setBlockState(x, y & 15, z, state);
        // The heightmaps kept after the chunk's status follow the change, primed first when missing.
        java.util.EnumSet<Heightmap.Types> kept = getPersistedStatus().heightmapsAfter();
        java.util.EnumSet<Heightmap.Types> toPrime = java.util.EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : kept) if (!hasPrimedHeightmap(type)) toPrime.add(type);
        if (!toPrime.isEmpty()) Heightmap.primeHeightmaps(this, toPrime);
        for (Heightmap.Types type : kept) heightmaps.get(type).update(x, y, z, state);
        return old;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    @Override
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public Map<BlockPos, net.minecraft.nbt.CompoundTag> getBlockEntityNbts() { return java.util.Collections.unmodifiableMap(pendingBlockEntities); }

    @Override
    public ChunkStatus getPersistedStatus() { return status; }

    public void setPersistedStatus(ChunkStatus status) { this.status = status; }

    @Override
    public TickContainerAccess<Block> getBlockTicks() { return blockTicks; }

    @Override
    public TickContainerAccess<Fluid> getFluidTicks() { return fluidTicks; }

    @Override
    public TicksToSave getTicksForSerialization() { return new TicksToSave(blockTicks, fluidTicks); }

    @Nullable
    public CarvingMask getCarvingMask() { return carvingMask; }

    public CarvingMask getOrCreateCarvingMask() {
        if (carvingMask == null) carvingMask = new CarvingMask(getHeight(), getMinY());
        return carvingMask;
    }

    public void setCarvingMask(CarvingMask mask) { this.carvingMask = mask; }

    /** Adds packed in-section positions to the marks of section index. */
    public void addPackedPostProcess(ShortList positions, int index) {
        for (int i = 0; i < positions.size(); i++) {
            if (postProcessing[index] == null) postProcessing[index] = new it.unimi.dsi.fastutil.shorts.ShortArrayList();
            postProcessing[index].add(positions.getShort(i));
        }
    }

    @Nullable
    @Override
    public BelowZeroRetrogen getBelowZeroRetrogen() { return belowZeroRetrogen; }
}
