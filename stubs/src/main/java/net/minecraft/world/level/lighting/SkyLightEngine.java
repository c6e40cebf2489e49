// Stand-in for Minecraft's SkyLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/** Sky light; the stand-in computes no sky light levels: its queued work is taken and dropped. */
public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    public SkyLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new SkyLightSectionStorage(chunkSource)); }

    @Override
    protected void checkNode(long pos) {}

    @Override
    protected void propagateIncrease(long fromPos, long entry, int fromLevel) {}

    @Override
    protected void propagateDecrease(long fromPos, long entry) {}
}
