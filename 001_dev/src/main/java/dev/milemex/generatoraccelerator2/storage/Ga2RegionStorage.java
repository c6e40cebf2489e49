/*
 * Declares access to a storage's `Precompress` and a raw per-position read.
 */
package dev.milemex.generatoraccelerator2.storage;

import java.io.IOException;

import net.minecraft.world.level.ChunkPos;

public interface Ga2RegionStorage {
    Precompress ga2$precompress();

    Object ga2$readRaw(ChunkPos pos) throws IOException;
}
