/*
 * Checks that Platform's static calls reach the Fabric service. Its name, loader flags, mod
 * lookups, mod list and config dir must all agree with FabricLoader.
 */
package dev.milemex.generatoraccelerator2.platform.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.platform.Platform;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** The common code's platform, found on Fabric and answered by Fabric Loader. */
class FabricPlatformTest {

    static {
        // the mods the stand-in loader reports as loaded
        System.setProperty("ga2.mods", "c2me");
    }

    @Test
    void platformAnswersThroughFabricLoader() {
        assertEquals("fabric", Platform.name());
        assertFalse(Platform.isNeoForge());
        assertFalse(Platform.isForge());
        assertTrue(Platform.isModLoaded("c2me"));
        assertFalse(Platform.isModLoaded("lithium"));
        // The ga2.mods property set above lists only c2me, so the list has one entry, with version
        // 0.
        assertEquals(List.of(new Platform.ModEntry("c2me", "0")), Platform.mods());
        assertEquals(FabricLoader.getInstance().getConfigDir(), Platform.configDir());
    }
}
