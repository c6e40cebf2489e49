// Stand-in for Minecraft's LayerLightSectionStorage: only the members this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** The light layers of one light kind: those being updated, and queued, retained and light-enabled sections. */
public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    private final LightLayer layer;
    protected final LightChunkGetter chunkSource;
    protected final M updatingSectionData;
    /** The copy of the layers published at the end of the last batch that changed any. */
    protected volatile M visibleSectionData;
    protected final LongSet changedSections = new LongOpenHashSet();
    protected final LongSet sectionsAffectedByLightUpdates = new LongOpenHashSet();
    protected final Long2ObjectOpenHashMap<DataLayer> queuedSections = new Long2ObjectOpenHashMap<>();
    private final LongSet columnsToRetainQueuedDataFor = new LongOpenHashSet();
    private final LongSet lightEnabledColumns = new LongOpenHashSet();
    private final LongSet emptySections = new LongOpenHashSet();

    protected LayerLightSectionStorage(LightLayer layer, LightChunkGetter chunkSource, M initialMap) {
        this.layer = layer;
        this.chunkSource = chunkSource;
        this.updatingSectionData = initialMap;
    }

    /** Data to put in place for the section; null clears what was queued. */
    protected void queueSectionData(long sectionPos, @Nullable DataLayer data) {
        if (data != null) queuedSections.put(sectionPos, data);
        else queuedSections.remove(sectionPos);
    }

    /**
     * Only recorded: nothing in this stub reads the retained columns, so every queued layer is
     * dropped after each batch, unlike Minecraft, where retained columns keep their queued data.
     */
    protected void retainData(long columnPos, boolean retain) {
        if (retain) columnsToRetainQueuedDataFor.add(columnPos);
        else columnsToRetainQueuedDataFor.remove(columnPos);
    }

    protected void setLightEnabled(long columnPos, boolean enabled) {
        if (enabled) lightEnabledColumns.add(columnPos);
        else lightEnabledColumns.remove(columnPos);
    }

    /**
     * Only recorded: nothing in this stub reads the empty sections, unlike Minecraft, where this
     * status decides which sections get or lose stored layers.
     */
    protected void updateSectionStatus(long sectionPos, boolean sectionEmpty) {
        if (sectionEmpty) emptySections.add(sectionPos);
        else emptySections.remove(sectionPos);
    }
    /** The light stored at a block of a section this storage holds. */
    protected int getStoredLevel(long blockPos) {
        DataLayer layer = updatingSectionData.getLayer(SectionPos.blockToSection(blockPos));
        return layer.get(BlockPos.getX(blockPos) & 15, BlockPos.getY(blockPos) & 15, BlockPos.getZ(blockPos) & 15);
    }

    /** Stores a level, in a copy of the section's layer on its first change of the batch; the sections around it are marked affected. */
    protected void setStoredLevel(long blockPos, int level) {
        long section = SectionPos.blockToSection(blockPos);
        DataLayer layer = changedSections.add(section) ? updatingSectionData.copyDataLayer(section) : updatingSectionData.getLayer(section);
        int x = BlockPos.getX(blockPos), y = BlockPos.getY(blockPos), z = BlockPos.getZ(blockPos);
        layer.set(x & 15, y & 15, z & 15, level);
        for (int sx = (x - 1) >> 4; sx <= (x + 1) >> 4; sx++)
            for (int sy = (y - 1) >> 4; sy <= (y + 1) >> 4; sy++)
                for (int sz = (z - 1) >> 4; sz <= (z + 1) >> 4; sz++) sectionsAffectedByLightUpdates.add(SectionPos.asLong(sx, sy, sz));
    }

    protected boolean storingLightForSection(long section) { return updatingSectionData.getLayer(section) != null; }

    /** Whether light is on in the section's column. */
    protected boolean lightOnInSection(long section) {
        return lightEnabledColumns.contains(SectionPos.asLong(SectionPos.x(section), 0, SectionPos.z(section)));
    }

    /** Puts the queued layers in place. */
    protected void markNewInconsistencies(LightEngine<M, ?> engine) {
        if (queuedSections.isEmpty()) return;
        for (Long2ObjectMap.Entry<DataLayer> e : queuedSections.long2ObjectEntrySet()) {
            updatingSectionData.map.put(e.getLongKey(), e.getValue());
            changedSections.add(e.getLongKey());
        }
        queuedSections.clear();
        updatingSectionData.clearCache();
    }

    /** Ends a batch: a copy of the changed layers is published, and the changes of this batch are no longer new. */
    protected void swapSectionMap() {
        if (!changedSections.isEmpty()) visibleSectionData = updatingSectionData.copy();
        changedSections.clear();
        sectionsAffectedByLightUpdates.clear();
    }
}
