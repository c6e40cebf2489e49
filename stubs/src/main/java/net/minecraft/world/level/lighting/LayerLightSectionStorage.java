// Stand-in for Minecraft's LayerLightSectionStorage: only the members this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nullable;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** The light layers of one light kind: those being updated, and queued, retained and light-enabled sections. */
public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    private final LightLayer layer;
    protected final LightChunkGetter chunkSource;
    protected final M updatingSectionData;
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

    protected void retainData(long columnPos, boolean retain) {
        if (retain) columnsToRetainQueuedDataFor.add(columnPos);
        else columnsToRetainQueuedDataFor.remove(columnPos);
    }

    protected void setLightEnabled(long columnPos, boolean enabled) {
        if (enabled) lightEnabledColumns.add(columnPos);
        else lightEnabledColumns.remove(columnPos);
    }

    protected void updateSectionStatus(long sectionPos, boolean sectionEmpty) {
        if (sectionEmpty) emptySections.add(sectionPos);
        else emptySections.remove(sectionPos);
    }
}
