// Stand-in for Minecraft's ThreadedLevelLightEngine: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine (its task queue is not modeled: calls run on the caller's thread). */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        super(chunkSource, hasBlockLight, hasSkyLight);
    }

    /** Runs the pending light work, if there is any. */
    public void tryScheduleUpdate() {
        if (hasLightWork()) runLightUpdates();
    }
}
