// Stand-in for Minecraft's LevelLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** A level's block and sky light engines; each call goes to both (those the level has). */
public class LevelLightEngine {
    @Nullable private final LightEngine<?, ?> blockEngine;
    @Nullable private final LightEngine<?, ?> skyEngine;

    public LevelLightEngine(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        this.blockEngine = hasBlockLight ? new BlockLightEngine(chunkSource) : null;
        this.skyEngine = hasSkyLight ? new SkyLightEngine(chunkSource) : null;
    }

    public void checkBlock(BlockPos pos) {
        if (blockEngine != null) blockEngine.checkBlock(pos);
        if (skyEngine != null) skyEngine.checkBlock(pos);
    }

    public boolean hasLightWork() {
        return skyEngine != null && skyEngine.hasLightWork() || blockEngine != null && blockEngine.hasLightWork();
    }

    public int runLightUpdates() {
        int updates = 0;
        if (blockEngine != null) updates += blockEngine.runLightUpdates();
        if (skyEngine != null) updates += skyEngine.runLightUpdates();
        return updates;
    }

    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) {
        if (blockEngine != null) blockEngine.updateSectionStatus(pos, sectionEmpty);
        if (skyEngine != null) skyEngine.updateSectionStatus(pos, sectionEmpty);
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        if (blockEngine != null) blockEngine.setLightEnabled(pos, enabled);
        if (skyEngine != null) skyEngine.setLightEnabled(pos, enabled);
    }

    public void propagateLightSources(ChunkPos pos) {
        if (blockEngine != null) blockEngine.propagateLightSources(pos);
        if (skyEngine != null) skyEngine.propagateLightSources(pos);
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        if (engine != null) engine.queueSectionData(pos.asLong(), data);
    }

    public void retainData(ChunkPos pos, boolean retain) {
        if (blockEngine != null) blockEngine.retainData(pos, retain);
        if (skyEngine != null) skyEngine.retainData(pos, retain);
    }
}
