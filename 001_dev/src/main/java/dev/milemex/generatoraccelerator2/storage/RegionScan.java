package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.concurrent.atomic.LongAdder;

/**
 * Switch and counter for scanning region files for old chunks in batches.
 */
public final class RegionScan {

    private RegionScan() {
    }

    /**
     * Scanning runs unless the property is exactly "false"; enabled() adds the config and hook
     * checks.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.regionScan"));

    /** Scans run. */
    public static final LongAdder SCANS = new LongAdder();

    /** Batch size used by the scan. */
    public static final int BATCH = 64;

    public static boolean enabled() {
        return ENABLED && StorageConfig.regionScan() && HookTargets.allowed("storage.oldChunkScan");
    }
}
