/*
 * Constructs the NeoForge entry point with a new temporary game directory and C2ME as the only
 * loaded mod. It then checks that the C2ME notice was recorded as the single loading warning.
 */
package dev.milemex.generatoraccelerator2.compat.c2me;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.milemex.generatoraccelerator2.neoforge.GeneratorAcceleratorNeoForge;

import java.nio.file.Files;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.junit.jupiter.api.Test;

/** The mod started next to C2ME: its entries, built while KnownMixins is not yet used, and its notice. */
class C2MEStartTest {

    @Test
    void startedWithC2MEWarnsOnTheLoadingScreen() throws Exception {
        // A fresh temporary directory keeps the files this start writes apart from those of other
        // runs.
        System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-start").toString());
        System.setProperty("ga2.mods", "c2me");
        new GeneratorAcceleratorNeoForge(BusBuilder.builder().build(), new ModContainer(new ModInfo("generatoraccelerator2", "2.0.2")));
        // List equality requires the notice to be the only issue, raised as a warning with format
        // "{0}" and the notice as its argument.
        assertEquals(List.of(ModLoadingIssue.warning("{0}", C2MEMixins.NOTICE)), ModLoader.getLoadingIssues());
    }
}
