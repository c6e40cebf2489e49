// Stand-in for Minecraft's BlockLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public final class BlockLightEngine extends LightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> {
    public BlockLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new BlockLightSectionStorage(chunkSource)); }
}
