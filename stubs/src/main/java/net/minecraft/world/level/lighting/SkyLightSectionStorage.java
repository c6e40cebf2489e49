// Stand-in for Minecraft's SkyLightSectionStorage: only the members this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
    protected SkyLightSectionStorage(LightChunkGetter chunkSource) {
        super(LightLayer.SKY, chunkSource, new SkyDataLayerStorageMap(new Long2ObjectOpenHashMap<>()));
    }

    /** Whether a section at or below this height holds light data. */
    protected boolean hasLightDataAtOrBelow(int sectionY) {
        for (long section : updatingSectionData.map.keySet()) if (net.minecraft.core.SectionPos.y(section) <= sectionY) return true;
        return false;
    }

    public static final class SkyDataLayerStorageMap extends DataLayerStorageMap<SkyDataLayerStorageMap> {
        public SkyDataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) { super(map); }

        @Override
        public SkyDataLayerStorageMap copy() { return new SkyDataLayerStorageMap(map.clone()); }
    }
}
