// Stand-in for Minecraft's JvmProfiler: the profiler hooks this project calls; nothing is recorded.
package net.minecraft.util.profiling.jfr;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

public interface JvmProfiler {
    JvmProfiler INSTANCE = new JvmProfiler() {
        @Override
        public void onRegionFileWrite(RegionStorageInfo info, ChunkPos pos, RegionFileVersion version, int bytes) {}
    };

    void onRegionFileWrite(RegionStorageInfo info, ChunkPos pos, RegionFileVersion version, int bytes);
}
