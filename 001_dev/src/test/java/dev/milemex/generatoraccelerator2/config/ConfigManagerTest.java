/*
 * Registers the light, gpu and compat config specs with ConfigManager under names from
 * ConfigFiles. Each test then checks both the file on disk and the static getters. A missing file
 * is written with defaults, and invalid values are replaced one at a time with the file rewritten.
 * An edit to the file is reloaded and passed to onReload listeners. The game directory property is
 * set once per class and is kept when already present.
 */
package dev.milemex.generatoraccelerator2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.compat.CompatConfig;
import dev.milemex.generatoraccelerator2.gpu.GpuConfig;
import dev.milemex.generatoraccelerator2.light.LightConfig;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config parts as GeneratorAccelerator.init registers them, in a game directory the stand-in loader names. */
class ConfigManagerTest {

    @BeforeAll
    static void gameDir() throws Exception {
        // The stand-in loaders take the game directory from this property; the config directory is its config/.
        if (System.getProperty("ga2.gameDir") == null) {
            System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-config").toString());
        }
        // The config directory must lie under the absolute game directory.
        assertTrue(Platform.configDir().startsWith(Path.of(System.getProperty("ga2.gameDir")).toAbsolutePath()));
    }

    private static Path file(String part) {
        // Resolves a part's file, such as "gpu", inside the config directory.
        return Platform.configDir().resolve(ConfigFiles.name(part));
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        ConfigManager.register(LightConfig.SPEC, ConfigFiles.name("light"));

        String text = Files.readString(file("light"));
        assertTrue(text.contains("[light]"), text);
        assertTrue(text.contains("# Update block light and sky light at the same time"), text);
        assertTrue(text.contains("parallelLayers = true"), text);
        assertTrue(LightConfig.SPEC.isLoaded());
        assertTrue(LightConfig.fastEngine());
    }

    @Test
    void invalidValueFallsBackAloneAndFileIsRewritten() throws Exception {
        // The config directory may not exist yet, so it is created before the hand-written file.
        Files.createDirectories(file("gpu").getParent());
        // vramShare is valid, batchChunks lies outside the 1 ~ 256 range, and biomes is a string
        // where a boolean is read.
        Files.writeString(file("gpu"), """
                [gpu]
                enabled = false
                vramShare = 0.25
                batchChunks = 100000
                biomes = "yes"
                """);

        ConfigManager.register(GpuConfig.SPEC, ConfigFiles.name("gpu"));

        // the valid values are kept, the out-of-range and wrongly typed ones are their defaults
        assertFalse(GpuConfig.enabled());
        assertEquals(0.25, GpuConfig.vramShare());
        assertEquals(64, GpuConfig.batchChunks());
        assertTrue(GpuConfig.biomes());
        // device is absent from the file, so it takes its default of -1.
        assertEquals(-1, GpuConfig.device());
        String text = Files.readString(file("gpu"));
        // The rewritten file holds the corrected values, keeps the valid ones and adds the range
        // comment.
        assertTrue(text.contains("batchChunks = 64"), text);
        assertTrue(text.contains("biomes = true"), text);
        assertTrue(text.contains("vramShare = 0.25"), text);
        assertTrue(text.contains("# Range: 1 ~ 256"), text);
    }

    @Test
    void changedFileIsReloaded() throws Exception {
        ConfigManager.register(CompatConfig.SPEC, ConfigFiles.name("compat"));
        assertEquals("hidden", CompatConfig.worldgenWarnings());
        CountDownLatch reloaded = new CountDownLatch(1);
        // The listener releases the latch only once the new value is visible, so a reload that
        // still reads "hidden" does not end the wait.
        ConfigManager.onReload(() -> {
            if ("all".equals(CompatConfig.worldgenWarnings())) {
                reloaded.countDown();
            }
        });

        Path compat = file("compat");
        // The file is edited in place, changing only the quoted value.
        Files.writeString(compat, Files.readString(compat).replace("\"hidden\"", "\"all\""));

        // The reload is awaited with a 20-second limit rather than expected at once.
        assertTrue(reloaded.await(20, TimeUnit.SECONDS), "no reload seen");
        assertEquals("all", CompatConfig.worldgenWarnings());
    }
}
