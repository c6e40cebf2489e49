/*
 * Exercises how RepeatedWarnings.decide treats each warning line under the hidden, once and all
 * modes that compat.toml sets. It checks the per-kind, per-source counts, the crash report totals,
 * the folding of sources past 256 into "other", and the helper that shortens resource key text.
 * The counters are shared static state: serverStopped clears them before every test. Each mode
 * switch writes compat.toml and reloads it through ConfigManager.
 */
package dev.milemex.generatoraccelerator2.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.compat.CompatConfig;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.logging.RepeatedWarnings.Decision;
import dev.milemex.generatoraccelerator2.logging.RepeatedWarnings.Kind;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The warning mixins ask RepeatedWarnings.decide per line; compat.toml worldgenWarnings picks the mode. */
class RepeatedWarningsTest {
    static {
        // The loaded mods of the stand-in loader, shared by the tests of this run (see ViewMixinPluginTest).
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    @BeforeAll
    static void gameDir() throws Exception {
        // Sets the game directory only when nothing earlier in this JVM set it, so every test of
        // the run shares one directory.
        if (System.getProperty("ga2.gameDir") == null) {
            System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-warnings").toString());
        }
    }

    /** Writes compat.toml with the mode and loads it the way GeneratorAccelerator.init does. */
    private static void mode(String mode) throws Exception {
        // Uses the config directory and compat file name that the mod itself reads.
        Path file = Platform.configDir().resolve(ConfigFiles.name("compat"));
        Files.createDirectories(file.getParent());
        // written whole, so the config watcher started by an earlier load never reads it half-written
        Path written = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), "takeOver = true\nworldgenWarnings = \"" + mode + "\"\n");
        // The atomic replace means a reader sees either the old file or the new one, never a mix.
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        ConfigManager.register(CompatConfig.SPEC, ConfigFiles.name("compat"));
        // Confirms the reload really picked up the new mode before any decide call relies on it.
        assertEquals(mode, CompatConfig.worldgenWarnings());
    }

    @BeforeEach
    void freshServer() {
        // Clears every source and count, so each test's first line from a source counts as a
        // first.
        RepeatedWarnings.serverStopped();
    }

    @Test
    void hiddenModeSendsFirstToDebugCountsTheRestAndTotalsThemForCrashReports() throws Exception {
        mode("hidden");
        // In hidden mode a source's first line goes to debug, and each later line is only counted.
        assertEquals(Decision.DEBUG, RepeatedWarnings.decide(Kind.FAR_WRITE, "minecraft:village"));
        assertEquals(Decision.COUNT, RepeatedWarnings.decide(Kind.FAR_WRITE, "minecraft:village"));
        assertEquals(Decision.COUNT, RepeatedWarnings.decide(Kind.FAR_WRITE, "minecraft:village"));
        // another source speaks for the first time; another kind keeps its own sources
        assertEquals(Decision.DEBUG, RepeatedWarnings.decide(Kind.FAR_WRITE, "mod:tower"));
        // The same source under another kind is still a first, because each kind tracks its own
        // sources.
        assertEquals(Decision.DEBUG, RepeatedWarnings.decide(Kind.POI_MISMATCH, "minecraft:village"));

        // Three calls for the village source: one first plus two repeats.
        assertEquals(2, RepeatedWarnings.repeats(Kind.FAR_WRITE, "minecraft:village"));
        // Each kind gets a tab-indented line with its total and per-source counts. Far-chunk
        // writes total 4 (3 village plus 1 tower).
        assertEquals("\n\t\tfar-chunk writes: 4 [minecraft:village x3, mod:tower x1]"
                + "\n\t\tPOI data mismatches: 1 [minecraft:village x1]", RepeatedWarnings.crashDetails());
    }

    @Test
    void onceLogsTheFirstOfEachSourceAndAllLogsEveryLineUncounted() throws Exception {
        mode("once");
        assertEquals(Decision.LOG, RepeatedWarnings.decide(Kind.MISSING_BLOCK_ENTITY, "a"));
        // The once mode logs a source's first line, then only counts the rest.
        assertEquals(Decision.COUNT, RepeatedWarnings.decide(Kind.MISSING_BLOCK_ENTITY, "a"));

        mode("all");
        // The all mode logs even a source already seen, and leaves its count at 1.
        assertEquals(Decision.LOG, RepeatedWarnings.decide(Kind.MISSING_BLOCK_ENTITY, "a"));
        assertEquals(Decision.LOG, RepeatedWarnings.decide(Kind.MISSING_BLOCK_ENTITY, "b"));
        assertEquals(1, RepeatedWarnings.repeats(Kind.MISSING_BLOCK_ENTITY, "a"));
        // -1 means the source was never recorded, which is what the all mode does with a new
        // source.
        assertEquals(-1, RepeatedWarnings.repeats(Kind.MISSING_BLOCK_ENTITY, "b"));
        // Leaves the config in hidden mode once this test ends.
        mode("hidden");
    }

    @Test
    void sourcesPastTheLimitFoldIntoOtherAndServerStopForgetsThem() throws Exception {
        mode("hidden");
        // 256 distinct sources each get a first line, filling the per-kind limit.
        for (int i = 0; i < 256; i++) {
            assertEquals(Decision.DEBUG, RepeatedWarnings.decide(Kind.DUMMY_BLOCK_ENTITY, "s" + i));
        }
        // the 257th source is never a first: it is counted under "other"
        assertEquals(Decision.COUNT, RepeatedWarnings.decide(Kind.DUMMY_BLOCK_ENTITY, "late"));
        // The 257th source is not tracked by its own name; its line is added to "other" instead.
        assertEquals(-1, RepeatedWarnings.repeats(Kind.DUMMY_BLOCK_ENTITY, "late"));
        assertEquals(1, RepeatedWarnings.repeats(Kind.DUMMY_BLOCK_ENTITY, "other"));
        // The total is 256 firsts plus the one line folded into "other".
        assertTrue(RepeatedWarnings.crashDetails().contains("257 ["), RepeatedWarnings.crashDetails());

        RepeatedWarnings.serverStopped();
        // After a stop there is nothing to report, so crashDetails gives null.
        assertNull(RepeatedWarnings.crashDetails());
        // After the reset, the source that was folded away is a first again.
        assertEquals(Decision.DEBUG, RepeatedWarnings.decide(Kind.DUMMY_BLOCK_ENTITY, "late"));
    }

    @Test
    void generatingShortensResourceKeysToTheirId() {
        // Keeps only the id after " / " inside the brackets of a ResourceKey's text.
        assertEquals("minecraft:village", RepeatedWarnings.generating(
                () -> "ResourceKey[minecraft:worldgen/structure / minecraft:village]"));
        // Text that is not in ResourceKey form comes back unchanged, and a null supplier gives
        // null.
        assertEquals("plain name", RepeatedWarnings.generating(() -> "plain name"));
        assertNull(RepeatedWarnings.generating(null));
    }
}
