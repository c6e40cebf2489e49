/*
 * Checks that storage.toml switches turn the storage jobs off, including the jobs that depend on a
 * switched-off one. Each test hands a Runnable class to MixinTestHost.runInOwnGameDir. The
 * runnable calls load, which records every storage hook, asserts that all jobs are on, writes the
 * given TOML into the platform config directory and registers StorageConfig.SPEC under the same
 * file name. The runnable then asserts which jobs' enabled() report false.
 */
package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * storage.toml turning each chunk save and load job off. Run in a {@link MixinTestHost} of its own, so the switched-off
 * config stays out of the other tests of the run.
 */
class StorageConfigTest {

    @Test
    void eachSwitchTurnsItsJobOff() throws Exception {
        // The runnable is passed by class and run inside the host's own game directory; the second
        // argument is null.
        MixinTestHost.runInOwnGameDir(AllOff.class, null);
    }

    @Test
    void jobsThatNeedAnotherGoOffWithIt() throws Exception {
        MixinTestHost.runInOwnGameDir(NeededOff.class, null);
    }

    /** The hooks inspected with no foreign mixins, then storage.toml read. */
    static void load(String toml) {
        // Nine hooks are recorded with no foreign mixins. Two of them go by literal names because
        // they have no HookTargets constant here.
        for (String hook : List.of(HookTargets.STORAGE_PACK, HookTargets.STORAGE_SECTION_CODEC, HookTargets.STORAGE_REGION_WRITE,
                HookTargets.STORAGE_PRECOMPRESS, HookTargets.STORAGE_OLD_CHUNK_SCAN, HookTargets.STORAGE_PARALLEL_READ,
                HookTargets.STORAGE_REGION_SYNC, "storage.savePrep", "storage.loadPrep")) {
            HookTargets.record(hook, List.of());
        }
        // before the file is read every job runs
        for (boolean on : List.of(FastPack.enabled(), SectionCodec.enabled(), FastRegionWrite.enabled(), Precompress.enabled(),
                RegionScan.enabled(), ParallelRead.enabled(), RegionSync.enabled(), SavePrep.enabled(), LoadPrep.enabled())) {
            // This baseline proves that each false asserted later comes from the file and not from
            // an unrecorded hook.
            assertTrue(on);
        }
        try {
            // The file is written before the spec is registered, because the assertions that
            // follow register expect the file's values to be in effect already.
            Path file = Platform.configDir().resolve(ConfigFiles.name("storage"));
            Files.createDirectories(file.getParent());
            Files.writeString(file, toml);
        } catch (java.io.IOException e) {
            // The IOException is checked, so it is wrapped to pass through Runnable.run.
            throw new IllegalStateException(e);
        }
        ConfigManager.register(StorageConfig.SPEC, ConfigFiles.name("storage"));
    }

    public static final class AllOff implements Runnable {
        @Override
        public void run() {
            // The file has no regionSync key, yet RegionSync is asserted off. Here syncDelayMs = 0
            // is what switches it off; in NeededOff the delay is left unset and RegionSync stays
            // on.
            load("""
                    [storage]
                    fastPack = false
                    fastRegionWrite = false
                    regionScan = false
                    precompress = false
                    sectionCodec = false
                    savePrep = false
                    syncDelayMs = 0

                    [loading]
                    parallelRead = false
                    loadPrep = false
                    """);
            assertFalse(FastPack.enabled());
            assertFalse(SectionCodec.enabled());
            assertFalse(FastRegionWrite.enabled());
            assertFalse(Precompress.enabled());
            assertFalse(RegionScan.enabled());
            assertFalse(ParallelRead.enabled());
            assertFalse(RegionSync.enabled());
            assertFalse(SavePrep.enabled());
            assertFalse(LoadPrep.enabled());
        }
    }

    /** Precompressing needs the fast region write; pre-encoding a save needs the section codec. */
    public static final class NeededOff implements Runnable {
        @Override
        public void run() {
            // Only two keys are set. Precompress and SavePrep must still go off with them, while
            // every job without such a dependency stays on.
            load("""
                    [storage]
                    fastRegionWrite = false
                    sectionCodec = false
                    """);
            assertFalse(FastRegionWrite.enabled());
            assertFalse(Precompress.enabled());
            assertFalse(SectionCodec.enabled());
            assertFalse(SavePrep.enabled());
            assertTrue(FastPack.enabled());
            assertTrue(RegionScan.enabled());
            assertTrue(RegionSync.enabled());
            assertTrue(ParallelRead.enabled());
            assertTrue(LoadPrep.enabled());
        }
    }
}
