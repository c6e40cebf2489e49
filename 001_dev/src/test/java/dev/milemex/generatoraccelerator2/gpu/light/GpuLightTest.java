/*
 * Checks that block-light increases handed from ParallelLight to GpuLight on an OpenCL device end
 * at the same levels as the engine's own CPU batch. The test method runs OnDevice in a host with
 * its own game directory and the parallel light config; OnDevice loads OpenCL, opens the first
 * listed device and passes it to onDevice. onDevice puts the device into the static
 * GpuLight.testDevice, GpuLight.testAlways and ParallelLight.anyEngine fields, waits for GpuLight
 * to accept work, then runs each batch on two engines over one world. The finally block closes the
 * device and clears testDevice so nothing later in the host reaches a closed device.
 */
package dev.milemex.generatoraccelerator2.gpu.light;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuDevice;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuRuntime;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLight;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLightTest;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.junit.jupiter.api.Test;

/** ParallelLight's increase phase handed to GpuLight on this machine's OpenCL device (pocl), against the engine's own batch. */
class GpuLightTest {

    @Test
    void theIncreasesRunOnTheDeviceToTheLevelsOfTheCpu() throws Exception {
        // Through the parallel light config's plugin and the gate and offload GeneratorAccelerator.init sets.
        MixinTestHost.runInOwnGameDir(OnDevice.class, null, ParallelLightTest.CONFIG);
    }

    public static final class OnDevice implements Runnable {
        @Override
        public void run() {
            GeneratorAccelerator.init();
            try {
                // The loader is given a fresh temporary directory of its own for each run.
                ClLoader.Loaded loaded = ClLoader.load(Files.createTempDirectory("ga2-cl"));
                // The first device from devices(true) is used; with none listed, List.get throws
                // and the catch below rethrows it.
                ClDeviceInfo info = loaded.api().devices(true).get(0);
                GpuDevice device = GpuRuntime.open(loaded, info);
                try {
                    onDevice(device);
                } finally {
                    device.close();
                    GpuLight.testDevice = null;
                }
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so they are wrapped here;
                // assertion failures are Errors and pass through unchanged.
                throw new IllegalStateException(e);
            }
        }

        private static void onDevice(GpuDevice device) throws InterruptedException {
            ParallelLightTest.World world = new ParallelLightTest.World(5);
            // Both engines read the same world, so they see the same blocks and differ only in how
            // their batches run.
            BlockLightEngine plain = world.engine();
            BlockLightEngine offloaded = world.engine();
            GpuLight.testDevice = device;
            GpuLight.testAlways = true;
            ParallelLight.anyEngine = true;
            // the light program builds on its own thread; until it lands batches stay on the CPU
            long until = System.nanoTime() + 60_000_000_000L;
            while (!GpuLight.INSTANCE.wants(offloaded, false, 1, 0) && System.nanoTime() < until) Thread.sleep(50);
            // On failure, the message carries GpuLight's status lines, showing why the device
            // never took work.
            assertTrue(GpuLight.INSTANCE.wants(offloaded, false, 1, 0), String.join("\n", GpuLight.statusLines()));

            for (BlockPos lamp : world.lamps) {
                plain.checkBlock(lamp);
                offloaded.checkBlock(lamp);
            }
            // plain runs its batch through ParallelLightTest.ownBatch, and offloaded through
            // runLightUpdates, the path the offload hooks into.
            ParallelLightTest.ownBatch(plain);
            long batches = GpuLight.BATCHES.sum();
            assertTrue(offloaded.runLightUpdates() > 0);
            // The sum is taken before the run, so the assertion proves exactly one batch went to
            // GpuLight.
            assertEquals(batches + 1, GpuLight.BATCHES.sum(), String.join("\n", GpuLight.statusLines()));
            assertArrayEquals(ParallelLightTest.levels(plain), ParallelLightTest.levels(offloaded));

            // a batch with lamps taken away: decreases on the CPU, then increases on the device
            for (int i = 0; i < world.lamps.size(); i += 2) {
                // Stepping by two removes lamps 0, 2, 4 and so on from the shared world, and both
                // engines are told of the same positions.
                world.set(world.lamps.get(i), net.minecraft.world.level.block.Blocks.AIR);
                plain.checkBlock(world.lamps.get(i));
                offloaded.checkBlock(world.lamps.get(i));
            }
            ParallelLightTest.ownBatch(plain);
            assertTrue(offloaded.runLightUpdates() > 0);
            assertArrayEquals(ParallelLightTest.levels(plain), ParallelLightTest.levels(offloaded));

            // without a device (and no GPU generation configured) the offload declines
            GpuLight.testDevice = null;
            assertFalse(GpuLight.INSTANCE.wants(offloaded, false, 100_000, 0));
            // Clears the increase offload that init installed on ParallelLight, so later work in
            // this host stays on the CPU.
            ParallelLight.setIncreaseOffload(null);
        }
    }
}
