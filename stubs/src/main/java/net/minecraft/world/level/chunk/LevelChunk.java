// Stand-in for Minecraft's LevelChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

/** A fully generated chunk of a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkTicks<Block> blockTicks;
    private final LevelChunkTicks<Fluid> fluidTicks;

    /** Takes over the sections, block entities, heightmaps and marks of a generated proto chunk. */
    public LevelChunk(Level level, ProtoChunk chunk, @Nullable PostLoadProcessor postLoad) {
        // Minecraft's LevelChunk takes the proto chunk's upgrade data, inhabited time and
        // scheduled block and fluid ticks; this stub starts with empty upgrade data, zero
        // inhabited time and empty tick lists.
        super(chunk.getPos(), UpgradeData.EMPTY, level, null, 0L, chunk.getSections(), chunk.getBlendingData());
        this.level = level;
        this.blockTicks = new LevelChunkTicks<>();
        this.fluidTicks = new LevelChunkTicks<>();
        this.blockEntities.putAll(chunk.getBlockEntities());
        this.heightmaps.putAll(chunk.heightmaps);
        this.getAllStarts().putAll(chunk.getAllStarts());
        System.arraycopy(chunk.getPostProcessing(), 0, this.postProcessing, 0, this.postProcessing.length);
        if (postLoad != null) postLoad.run(this);
    }

    /** A chunk of the given sections (one for each of the level's) and ticks. */
    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkTicks<Block> blockTicks,
            LevelChunkTicks<Fluid> fluidTicks, long inhabitedTime, LevelChunkSection[] sections, @Nullable PostLoadProcessor postLoad,
            @Nullable BlendingData blendingData) {
        super(pos, upgradeData, level, null, inhabitedTime, sections, blendingData);
        this.level = level;
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
        if (postLoad != null) postLoad.run(this);
    }

    public Level getLevel() { return level; }

    /** Settles the blocks generation marked for post-processing; the stand-in runs no block updates, so the marks are cleared. */
    public void postProcessGeneration(net.minecraft.server.level.ServerLevel level) {
        for (it.unimi.dsi.fastutil.shorts.ShortList marks : postProcessing) {
            if (marks != null) marks.clear();
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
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

    /** Sets the state in its section; returns the old state, or null when nothing changed. */
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, and unlike Minecraft's LevelChunk no place or remove callbacks
        // run and no block entity is made or dropped for the new state.
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        LevelChunkSection section = getSection(getSectionIndex(y));
        if (section.hasOnlyAir() && state.isAir()) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        markUnsaved();
        for (net.minecraft.world.level.levelgen.Heightmap heightmap : heightmaps.values()) heightmap.update(x, y, z, state);
        return old;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Only stored by position; Minecraft's LevelChunk also checks the block there, sets the
     * entity's level and marks a replaced entity removed.
     */
    @Override
    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    @Override
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    @Override
    public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }

    @Override
    public TickContainerAccess<Block> getBlockTicks() { return blockTicks; }

    @Override
    public TickContainerAccess<Fluid> getFluidTicks() { return fluidTicks; }

    @Override
    public TicksToSave getTicksForSerialization() { return new TicksToSave(blockTicks, fluidTicks); }

    /** Run once a chunk has been made from a proto chunk. */
    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }
}
