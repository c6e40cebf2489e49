package dev.milemex.generatoraccelerator2.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

/** The GPU path as the config file turns it off. */
class GpuTest {

    @Test
    void offInGpuTomlReportsOffAndLeavesTheChunkToTheCpu() throws Exception {
        // The stand-in loaders take the game directory from this property; the config directory is its config/.
        if (System.getProperty("ga2.gameDir") == null) {
            System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-gpu").toString());
        }
        Path file = Platform.configDir().resolve(ConfigFiles.name("gpu"));
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[gpu]\nenabled = false\n");
        ConfigManager.register(GpuConfig.SPEC, ConfigFiles.name("gpu"));
        assertFalse(GpuConfig.enabled());

        // A fresh proto chunk with the empty blender: the kind the GPU path takes when it is on.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(2, -3), UpgradeData.EMPTY, LevelHeightAccessor.create(0, 0),
            (PalettedContainerFactory) null, null);
        assertNull(GpuSteps.createBiomes(null, null, null, null, Blender.empty(), null, chunk));
        assertNull(GpuSteps.fillFromNoise(null, null, null, Blender.empty(), null, null, chunk));
        assertEquals("GPU generation disabled in the config; device not started (no chunk generated yet)",
            Gpu.statusLines().get(0));
    }
}
