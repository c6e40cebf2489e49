// Stand-in for Minecraft's SkyLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    public SkyLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new SkyLightSectionStorage(chunkSource)); }
}
