// Stand-in for Minecraft's ImposterProtoChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.TickContainerAccess;

/** A full chunk seen as a proto chunk: reads and (when allowed) writes go to the wrapped chunk. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), new net.minecraft.world.ticks.ProtoChunkTicks<>(),
                new net.minecraft.world.ticks.ProtoChunkTicks<>(), wrapped.levelHeightAccessor, null, wrapped.getBlendingData());
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() { return wrapped; }

    @Override
    public LevelChunkSection[] getSections() { return wrapped.getSections(); }

    @Override
    public LevelChunkSection getSection(int index) { return wrapped.getSection(index); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return wrapped.getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return wrapped.getFluidState(pos); }

    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return allowWrites ? wrapped.setBlockState(pos, state, flags) : null;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return wrapped.getBlockEntity(pos); }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        if (allowWrites) wrapped.setBlockEntity(blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        if (allowWrites) wrapped.removeBlockEntity(pos);
    }

    @Override
    public void markPosForPostprocessing(BlockPos pos) {
        if (allowWrites) wrapped.markPosForPostprocessing(pos);
    }

    /**
     * Passes the type on unchanged; Minecraft's ImposterProtoChunk first maps the worldgen
     * heightmap types WORLD_SURFACE_WG and OCEAN_FLOOR_WG to WORLD_SURFACE and OCEAN_FLOOR before
     * asking the wrapped chunk.
     */
    @Override
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return wrapped.getOrCreateHeightmapUnprimed(type); }

    @Override
    public boolean hasPrimedHeightmap(Heightmap.Types type) { return wrapped.hasPrimedHeightmap(type); }

    @Override
    public ChunkStatus getPersistedStatus() { return wrapped.getPersistedStatus(); }

    @Override
    public TicksToSave getTicksForSerialization() { return wrapped.getTicksForSerialization(); }

    @Override
    public boolean isUnsaved() { return wrapped.isUnsaved(); }

    @Override
    public TickContainerAccess<Block> getBlockTicks() { return wrapped.getBlockTicks(); }

    @Override
    public TickContainerAccess<Fluid> getFluidTicks() { return wrapped.getFluidTicks(); }
}
