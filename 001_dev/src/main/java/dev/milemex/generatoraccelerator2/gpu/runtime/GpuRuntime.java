package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Entry points for opening a {@link GpuDevice} and driving a {@link GpuWorldgen} through its states.
 */
public final class GpuRuntime {

    private GpuRuntime() {
    }

    public static GpuDevice open(ClLoader.Loaded loaded, ClDeviceInfo info) {
        return new GpuDevice(loaded.api(), info, loaded.description());
    }

    public static GpuWorldgen worldgen(GpuDevice device, String dimension, NoiseGeneratorSettings settings,
                                       RandomState randomState) {
        return new GpuWorldgen(device, dimension, settings, randomState);
    }

    public static void prepare(GpuWorldgen wg, BiomeSource biomeSource) {
        // The reason strings tell what the worldgen was doing if it fails during that step.
        wg.reason = "building the program";
        wg.prepare(biomeSource);
        wg.reason = "self-test";
    }

    public static void ready(GpuWorldgen wg) {
        // A worldgen that failed or closed during preparation stays as it is and is never made
        // READY.
        if (wg.state == GpuWorldgen.State.FAILED || wg.closed) return;
        wg.reason = null;
        wg.state = GpuWorldgen.State.READY;
    }

    public static void markClosed(GpuWorldgen wg) {
        wg.closed = true;
    }

    public static void fail(GpuWorldgen wg, String why) {
        wg.fail(why);
    }

    public static void release(GpuWorldgen wg) {
        // Closed is set before close so the ready step cannot mark it READY afterwards.
        wg.closed = true;
        wg.close();
    }

    /** The world closed: marks the worldgen closed and failed, then closes it.
     * {@link #release} closes it without failing it. */
    public static void close(GpuWorldgen wg) {
        wg.closed = true;
        wg.fail("the world closed");
        wg.close();
    }
}
