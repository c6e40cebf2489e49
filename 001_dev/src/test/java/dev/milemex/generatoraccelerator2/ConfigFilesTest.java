/*
 * Writes an old flat carvers file into the config directory, runs the migration, then registers
 * the carver spec under its new name, and checks that the old file is gone, the new one exists and
 * its value is read.
 */
package dev.milemex.generatoraccelerator2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.carver.CarverConfig;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The move of an old flat config file into config/generatoraccelerator2/, as GeneratorAccelerator.init runs it. */
class ConfigFilesTest {

    @BeforeAll
    static void gameDir() throws Exception {
        // The stand-in loaders take the game directory from this property; the config directory is its config/.
        if (System.getProperty("ga2.gameDir") == null) {
            // Set only when absent, so a game directory given from outside is kept.
            System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-config").toString());
        }
        // The config directory must lie under the game directory, so the test writes nowhere else.
        assertTrue(Platform.configDir().startsWith(Path.of(System.getProperty("ga2.gameDir")).toAbsolutePath()));
    }

    @Test
    void oldFlatFileIsMovedAndRead() throws Exception {
        Path dir = Platform.configDir();
        Path old = dir.resolve("fastestnoisereworked-carvers.toml");
        Files.createDirectories(dir);
        Files.writeString(old, "[carvers]\npathCacheEntries = 4096\n");

        // Migration runs before registration so that registering reads the moved file.
        ConfigFiles.migrate(Ga2Log.get("Config"));
        ConfigManager.register(CarverConfig.SPEC, ConfigFiles.name("carvers"));

        assertFalse(Files.exists(old));
        assertTrue(Files.exists(dir.resolve("generatoraccelerator2/carvers.toml")));
        // 4096 is the value the old file held, so a match shows the moved file was read.
        assertEquals(4096, CarverConfig.pathCacheEntries());
        // The old file has no enabled entry, so this value comes from the spec itself.
        assertTrue(CarverConfig.enabled());
    }
}
