package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.ChunkCopy;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithSearch;
import dev.milemex.generatoraccelerator2.dfc.Compat;
import dev.milemex.generatoraccelerator2.gpu.runtime.ChunkCompare;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;
import dev.milemex.generatoraccelerator2.mixin.gpu.NoiseChunkFactoryInvoker;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;
import dev.milemex.generatoraccelerator2.surface.SurfaceHooks;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.core.registries.Registries;

import org.slf4j.Logger;

/**
 * Comparison of the GPU's biome, block, terrain and surface results against the CPU.
 * Every n-th chunk ({@code -Dgeneratoraccelerator2.verify.gpu=n}, off by default) is
 * regenerated on the CPU and compared; a mismatch is a log line and a counter.
 */
public final class GpuVerify {

    private GpuVerify() {
    }

    private static final Logger LOGGER = Ga2Log.get("GPU");
    private static final int EVERY = Integer.getInteger("generatoraccelerator2.verify.gpu", 0);
    private static final AtomicLong SEEN = new AtomicLong();

    public static final AtomicLong VERIFIED = new AtomicLong();
    public static final AtomicLong DIFFERING = new AtomicLong();
    /** Surface parity checks run, and of them, mismatches. */
    public static final AtomicLong SURFACES = new AtomicLong();
    public static final AtomicLong SURFACES_DIFFERING = new AtomicLong();

    private static final AtomicLong SEEN_SURFACE = new AtomicLong();

    /**
     * For a sampled proto chunk, builds the vanilla surface on a copy of the chunk taken
     * before the surface step, and returns an action that compares the copy's blocks
     * with the chunk's; {@code null} when the chunk is not sampled or the copy failed.
     */
    static Runnable surfaceBefore(ChunkAccess chunk, Consumer<ChunkAccess> cpuSurface) {
        if (EVERY <= 0 || cpuSurface == null) {
            return null;
        }
        if (!(chunk instanceof ProtoChunk proto)) {
            return null;
        }
        // Its own counter, so surface sampling every n-th chunk does not shift the noise or biome
        // sampling.
        if (SEEN_SURFACE.incrementAndGet() % EVERY != 0) {
            return null;
        }
        ServerLevel level = Gpu.level(chunk);
        if (level == null) {
            return null;
        }
        try {
            // The copy is taken before the surface step runs on the real chunk, so both start from
            // the same blocks.
            ProtoChunk copy = ChunkCopy.copy(proto, level.registryAccess().lookupOrThrow(Registries.BIOME));
            // The reference surface runs CPU-only and with vanilla surface hooks, so it does not
            // reuse the GPU path under test.
            GpuSteps.cpuOnly(() -> {
                SurfaceHooks.runVanilla(() -> cpuSurface.accept(copy));
                return null;
            });
            // The comparison is deferred; the caller must run it only after the chunk's own
            // surface step.
            return () -> {
                String diff = ChunkCompare.blocks(copy, chunk);
                SURFACES.incrementAndGet();
                if (diff != null) {
                    SURFACES_DIFFERING.incrementAndGet();
                    LOGGER.error("verify surface: chunk {} mismatch vs vanilla: {}", chunk.getPos(), diff);
                }
            };
        } catch (RuntimeException e) {
            LOGGER.warn("verify surface: chunk {} check failed", chunk.getPos(), e);
            return null;
        }
    }

    /** Terrain parity checks run among the sampled chunks, and of them, mismatches. */
    public static final AtomicLong TERRAINS = new AtomicLong();
    public static final AtomicLong TERRAINS_DIFFERING = new AtomicLong();

    /** Whether the tool samples at all. */
    public static boolean active() {
        return EVERY > 0;
    }

    private static final AtomicLong SEEN_BIOMES = new AtomicLong();

    /**
     * For a sampled chunk, creates its biomes on the CPU and compares them, and the
     * thread's last climate search results, with the GPU's.
     */
    static void biomes(NoiseBasedChunkGenerator generator, RandomState randomState, ChunkAccess chunk, StructureManager structures,
                       GpuWorldgen wg, GpuWorldgen.BiomeResult res,
                       Climate.RTree.Leaf<Holder<Biome>>[] start) {
        // A null start means no snapshot was taken, so no fair comparison is possible.
        if (EVERY <= 0 || start == null || SEEN_BIOMES.incrementAndGet() % EVERY != 0) {
            return;
        }
        ServerLevel level = Gpu.level(chunk);
        if (level == null) {
            return;
        }
        try {
            ProtoChunk cpu = new ProtoChunk(chunk.getPos(), UpgradeData.EMPTY, level,
                    level.registryAccess().lookupOrThrow(Registries.BIOME), null);
            Climate.RTree.Leaf<Holder<Biome>>[] after = wg.lastResults();
            // The CPU run starts from the state the fill started from; the fill's own
            // end state is put back afterwards.
            wg.setLastResults(start);
            GpuSteps.cpuOnly(() -> {
                ((NoiseChunkFactoryInvoker) generator).ga2$doCreateBiomes(Blender.empty(),
                        randomState, structures, cpu);
                return null;
            });
            String diff = ChunkCompare.biomes(cpu, chunk, i -> false);
            // With equal biomes the CPU run should end in the same per-thread state the GPU fill
            // left.
            if (diff == null && !Arrays.equals(wg.lastResults(), after)) {
                diff = "the thread's last climate search result after the fill differs";
            }
            // Restores the fill's end state so later chunks on this thread see what they would
            // have without the check.
            wg.setLastResults(after);
            VERIFIED.incrementAndGet();
            if (diff != null) {
                DIFFERING.incrementAndGet();
                LOGGER.error("verify biomes: chunk {} in {} mismatch vs CPU: {}",
                        chunk.getPos(), wg.name, diff);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("verify biomes: chunk {} check failed", chunk.getPos(), e);
        }
    }

    /**
     * The thread's last climate search state: the generator's last results and, when
     * Biolith is loaded, Biolith's last answers per biome tree.
     */
    public static Object[] handState(GpuWorldgen wg) {
        Object[] biolith = null;
        if (Compat.isLoaded("biolith")) {
            biolith = new Object[wg.biomeTreeCount()];
            for (int t = 0; t < biolith.length; t++) {
                Climate.RTree<Holder<Biome>> tree = wg.biomeTree(t);
                biolith[t] = tree == null ? null : BiolithSearch.lastAnswers(tree);
            }
        }
        return new Object[]{wg.lastResults(), biolith};
    }

    public static void restoreHandState(GpuWorldgen wg, Object[] state) {
        wg.setLastResults((Climate.RTree.Leaf<Holder<Biome>>[]) state[0]);
        if (state[1] instanceof Object[] biolith) {
            for (int t = 0; t < biolith.length; t++) {
                Climate.RTree<Holder<Biome>> tree = wg.biomeTree(t);
                if (tree != null && biolith[t] != null) {
                    BiolithSearch.restoreLastAnswers(tree, (Object[]) biolith[t]);
                }
            }
        }
    }

    /**
     * Compares two handState snapshots: the last results by element equality, Biolith's
     * answers by identity.
     */
    private static boolean sameHandState(Object[] a, Object[] b) {
        if (!Arrays.equals((Object[]) a[0], (Object[]) b[0])) {
            return false;
        }
        // Biolith answers are compared only when both snapshots hold them, and per tree only where
        // both sides are non-null.
        if (a[1] instanceof Object[] aBiolith && b[1] instanceof Object[] bBiolith) {
            for (int t = 0; t < aBiolith.length; t++) {
                Object[] aTree = (Object[]) aBiolith[t];
                Object[] bTree = (Object[]) bBiolith[t];
                // Identity on the first two elements of each answer array.
                if (aTree != null && bTree != null
                        && (aTree[0] != bTree[0] || aTree[1] != bTree[1])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like {@link #biomes}, but with the whole handState saved and restored around the
     * CPU run.
     */
    static void handBiomes(NoiseBasedChunkGenerator generator, RandomState randomState, ChunkAccess chunk, StructureManager structures,
                           GpuWorldgen wg, Object[] start) {
        if (EVERY <= 0 || start == null || SEEN_BIOMES.incrementAndGet() % EVERY != 0) {
            return;
        }
        ServerLevel level = Gpu.level(chunk);
        if (level == null) {
            return;
        }
        try {
            ProtoChunk cpu = new ProtoChunk(chunk.getPos(), UpgradeData.EMPTY, level,
                    level.registryAccess().lookupOrThrow(Registries.BIOME), null);
            Object[] after = handState(wg);
            // Save, reset to the start snapshot, run, compare, restore: the same order as biomes,
            // extended to Biolith's state.
            restoreHandState(wg, start);
            GpuSteps.cpuOnly(() -> {
                ((NoiseChunkFactoryInvoker) generator).ga2$doCreateBiomes(Blender.empty(),
                        randomState, structures, cpu);
                return null;
            });
            String diff = ChunkCompare.biomes(cpu, chunk, i -> false);
            if (diff == null && !sameHandState(handState(wg), after)) {
                diff = "the thread's last climate search results after the fill differ";
            }
            restoreHandState(wg, after);
            VERIFIED.incrementAndGet();
            if (diff != null) {
                DIFFERING.incrementAndGet();
                LOGGER.error("verify handed biomes: chunk {} in {} mismatch vs CPU: {}",
                        chunk.getPos(), wg.name, diff);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("verify handed biomes: chunk {} check failed", chunk.getPos(), e);
        }
    }

    /**
     * For a sampled chunk, fills a new proto chunk on the CPU and compares its blocks,
     * and the GPU terrain result if there is one, with the chunk's.
     */
    static void noise(NoiseBasedChunkGenerator generator, Holder<NoiseGeneratorSettings> settings, Supplier<Aquifer.FluidPicker> picker,
                      RandomState randomState, ChunkAccess chunk, StructureManager structures, GpuWorldgen wg) {
        if (EVERY <= 0) {
            return;
        }
        if (SEEN.incrementAndGet() % EVERY != 0) {
            return;
        }
        ServerLevel level = Gpu.level(chunk);
        if (level == null) {
            return;
        }
        try {
            ProtoChunk cpu = new ProtoChunk(chunk.getPos(), UpgradeData.EMPTY, level,
                    level.registryAccess().lookupOrThrow(Registries.BIOME), null);
            Beardifier beard = Beardifier.forStructuresInChunk(structures, chunk.getPos());
            // The reference chunk gets its own noise chunk, built with the structure beardifier,
            // so compare can read its state after the fill.
            cpu.getOrCreateNoiseChunk(c -> NoiseChunk.forChunk(c, randomState, beard,
                    settings.value(), picker.get(), Blender.empty()));
            GpuSteps.cpuOnly(() -> generator.fillFromNoise(Blender.empty(), randomState, structures, cpu))
                    .join();
            String diff = ChunkCompare.blocks(cpu, chunk);
            VERIFIED.incrementAndGet();
            if (diff != null) {
                DIFFERING.incrementAndGet();
                LOGGER.error("verify: chunk {} in {} mismatch vs CPU: {}",
                        chunk.getPos(), wg.name, diff);
            }
            GpuTerrain terrain = GpuTerrain.of(chunk);
            // Terrain parity is checked only for chunks filled with a GPU terrain result.
            if (terrain != null) {
                // The CPU side is the reference chunk's own noise chunk after its fill.
                String td = terrain.compare(
                        ((ChunkAccessAccessor) cpu).ga2$noiseChunk(), randomState.aquiferRandom());
                TERRAINS.incrementAndGet();
                if (td != null) {
                    TERRAINS_DIFFERING.incrementAndGet();
                    LOGGER.error("verify terrain: chunk {} in {} mismatch vs CPU: {}",
                            chunk.getPos(), wg.name, td);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("verify: chunk {} check failed", chunk.getPos(), e);
        }
    }
}
