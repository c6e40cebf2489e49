/*
 * Declares the gpu section of the mod's config spec and reads each setting through a static
 * getter. The static block defines the entries between push and pop, then builds SPEC. Each getter
 * returns a fixed default while SPEC is not loaded or when reading throws a RuntimeException, and
 * those defaults equal the ones the spec declares.
 */
package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * GPU generation settings, in the {@code gpu} section. Every getter reads its default while the
 * config is not loaded or cannot be read.
 */
public final class GpuConfig {

    public static final ConfigSpec SPEC;
    public static final ConfigSpec.BooleanValue ENABLED;
    public static final ConfigSpec.IntValue DEVICE;
    public static final ConfigSpec.BooleanValue SELF_TEST;
    public static final ConfigSpec.BooleanValue CERTIFIED;
    public static final ConfigSpec.DoubleValue VRAM_SHARE;
    public static final ConfigSpec.BooleanValue BIOMES;
    public static final ConfigSpec.IntValue BATCH_CHUNKS;

    static {
        var b = new ConfigSpec.Builder();
        // Every entry defined before the pop below sits inside the gpu section.
        b.push("gpu");
        ENABLED = b
            .comment(
                "Generate the overworld's terrain shape (and biomes, see below) on an OpenCL GPU. Chunks the GPU cannot take stay",
                "on the processor. Turning this off while the game runs lets go of the GPU.")
            .define("enabled", true);
        DEVICE = b
            .comment(
                "Which GPU to use: its number in the list /ga2 gpu shows (0 is the first). -1 picks one: a GPU with fp64,",
                "preferring one with its own memory, then the one with the most memory.")
            .defineInRange("device", -1, -1, 63);
        SELF_TEST = b
            .comment("Before the GPU takes chunks, generate a few chunks on both the GPU and the processor and compare them.",
                "A GPU program that differs is not used.")
            .define("selfTest", true);
        CERTIFIED = b
            .comment(
                "Compute in fp32 where every value can be rechecked, and recompute in fp64 only what the recheck cannot vouch for.",
                "Off: compute everything in fp64. The result is the same either way.")
            .define("certified", true);
        VRAM_SHARE = b
            .comment("Share of the GPU's memory the region buffers may use. GPUs that share the main memory use at most 512 MiB.")
            .defineInRange("vramShare", 0.5D, 0.05D, 1.0D);
        BIOMES = b
            .comment("Also compute the biomes on the GPU.")
            .define("biomes", true);
        BATCH_CHUNKS = b
            .comment("Chunks the GPU generates in one batch. A change applies to the next batch.")
            .defineInRange("batchChunks", 64, 1, 256);
        b.pop();
        SPEC = b.build();
    }

    private GpuConfig() {
    }

    public static boolean enabled() {
        try {
            // When the spec is not loaded the short-circuit yields true, so ENABLED.get() is
            // reached only on a loaded spec.
            return !SPEC.isLoaded() || ENABLED.get();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    /** The GPU's index; -1 picks one. */
    public static int device() {
        try {
            // While unloaded this is -1, the same as the declared default, so a device is picked
            // automatically.
            return SPEC.isLoaded() ? DEVICE.get() : -1;
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    public static boolean selfTest() {
        try {
            return !SPEC.isLoaded() || SELF_TEST.get();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    public static boolean certified() {
        try {
            return !SPEC.isLoaded() || CERTIFIED.get();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    public static double vramShare() {
        try {
            // 0.5 is the declared default share, used while unloaded or unreadable.
            return SPEC.isLoaded() ? VRAM_SHARE.get() : 0.5D;
        } catch (RuntimeException ex) {
            return 0.5D;
        }
    }

    public static boolean biomes() {
        try {
            return !SPEC.isLoaded() || BIOMES.get();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    public static int batchChunks() {
        try {
            // 64 equals the default given to defineInRange above.
            return SPEC.isLoaded() ? BATCH_CHUNKS.get() : 64;
        } catch (RuntimeException ex) {
            return 64;
        }
    }
}
