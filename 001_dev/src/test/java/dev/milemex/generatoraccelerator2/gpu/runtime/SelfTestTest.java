package dev.milemex.generatoraccelerator2.gpu.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.gpu.Gpu;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OpenCL device of this machine (pocl's CPU device), opened as the GPU runtime opens one. */
class SelfTestTest {

    @Test
    void deviceOpensAndPassesTheArithmeticSelfTest(@TempDir Path libDir) throws Exception {
        // LWJGL is on the class path, as the game's is, so the loader takes that path.
        ClLoader.Loaded loaded = ClLoader.load(libDir);
        assertTrue(loaded.description().startsWith("OpenCL through the game's LWJGL"), loaded.description());
        List<ClDeviceInfo> all = loaded.api().devices(true);
        assertFalse(all.isEmpty(), "no OpenCL device");
        // Only a device reporting fp64 is opened; orElseThrow fails the test when none does.
        ClDeviceInfo info = all.stream().filter(ClDeviceInfo::hasFp64).findFirst().orElseThrow();
        GpuDevice device = GpuRuntime.open(loaded, info);
        try {
            // An empty report is the pass; any other text becomes the failure message.
            assertEquals("", SelfTest.arithmetic(device, Gpu.BUILD_OPTIONS));
        } finally {
            device.close();
        }
    }
}
