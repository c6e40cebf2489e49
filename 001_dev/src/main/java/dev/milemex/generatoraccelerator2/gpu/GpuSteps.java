/*
 * Routes the noise-fill and biome steps of a noise-based chunk generator to GPU kernels when every
 * check passes, and returns null otherwise so the caller runs vanilla. createBiomes asks for the
 * chunk's biome result and then either hands it to BiomeHand or applies it. On success, askNoise
 * requests the chunk's noise early and parks the future on the chunk. fillFromNoise later redeems
 * that future once, or builds the structure beard data and asks itself, then applies the answer or
 * falls back to the generator inside cpuOnly. A per-thread depth counter makes both entry points
 * decline while a CPU fallback runs, and static adders and Lat timers record outcomes and waits.
 */
package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.aquifer.LiquidRegions;
import dev.milemex.generatoraccelerator2.beardifier.BeardExtras;
import dev.milemex.generatoraccelerator2.beardifier.EnhancedBeard;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.distanthorizons.DHThreads;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.dfc.runtime.BeardCuller;
import dev.milemex.generatoraccelerator2.dfc.runtime.FastFill;
import dev.milemex.generatoraccelerator2.dfc.runtime.FillSteps;
import dev.milemex.generatoraccelerator2.gpu.runtime.Apply;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeHand;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;
import dev.milemex.generatoraccelerator2.gpu.runtime.Lat;
import dev.milemex.generatoraccelerator2.mixin.dfc.BeardifierAccessor;
import dev.milemex.generatoraccelerator2.mixin.gpu.NoiseChunkFactoryInvoker;
import dev.milemex.generatoraccelerator2.mixin.gpu.NoiseChunkSamplerInvoker;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.scheduling.StepLane;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/** GPU paths for the noise and biome steps of {@link NoiseBasedChunkGenerator}, with their counters and timings. */
public final class GpuSteps {
    private GpuSteps() {}

    /**
     * Process-wide outcome counters; LongAdder lets many worldgen threads increment without
     * contention.
     */
    public static final LongAdder NOISE_GPU = new LongAdder(), NOISE_CPU = new LongAdder();
    public static final LongAdder BIOMES_GPU = new LongAdder(), BIOMES_CPU = new LongAdder();
    public static final LongAdder BIOMES_HANDED = new LongAdder(), GPU_ERRORS = new LongAdder();
    public static final Lat BIOMES_WAIT = new Lat(), BIOMES_APPLY = new Lat();
    public static final Lat NOISE_WAIT = new Lat(), NOISE_APPLY = new Lat(), NOISE_CHUNK = new Lat();

    /**
     * One-element array per thread used as a mutable nesting depth, so the counter can change
     * without boxing or a ThreadLocal set.
     */
    private static final ThreadLocal<int[]> CPU_ONLY = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Positive depth means this thread is inside cpuOnly, and both GPU entry points then return
     * null at once.
     */
    public static boolean cpuOnlyNow() {
        return CPU_ONLY.get()[0] > 0;
    }

    /**
     * Raises the thread's depth for the body and lowers it in finally, so an exception cannot
     * leave it raised; nested calls stack, e.g. two levels give depth 2 and then 0 after both
     * return.
     */
    public static <T> T cpuOnly(Supplier<T> body) {
        int[] d = CPU_ONLY.get();
        d[0]++;
        try {
            return body.get();
        } finally {
            d[0]--;
        }
    }

    /**
     * Each hook is keyed by a string that noiseHooksOff repeats literally when it lists foreign
     * hooks, so the two sets of keys must stay in step.
     */
    private static final HookTargets.Hook NOISE_HOOK = HookTargets.hook("gpu.noise");
    private static final HookTargets.Hook FILL_HOOK = HookTargets.hook("noise.fill");
    private static final HookTargets.Hook STATE_HOOK = HookTargets.hook("noise.fillState");
    private static final HookTargets.Hook RULES_HOOK = HookTargets.hook("noise.materialRules");
    private static final HookTargets.Hook VEIN_HOOK = HookTargets.hook("noise.veinRule");
    private static final HookTargets.Hook PICKER_HOOK = HookTargets.hook("noise.fluidPicker");

    // Loads and initializes these worldgen classes up front on the generator's loader; failures are ignored.
    static {
        for (String name : new String[] {"net.minecraft.world.level.levelgen.OreVeinifier",
                "net.minecraft.world.level.levelgen.material.MaterialRuleList",
                "net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell",
                "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer",
                "net.minecraft.world.level.levelgen.NoiseChunk", "net.minecraft.world.level.levelgen.SurfaceSystem"}) {
            try {
                // Passing true runs each class's static initializer now, not at first use.
                Class.forName(Names.runtimeBinaryClass(name), true, NoiseBasedChunkGenerator.class.getClassLoader());
            } catch (ReflectiveOperationException | LinkageError e) {}
        }
    }

    /**
     * On unless the system property is exactly "false"; an unset or any other value keeps early
     * noise requests on.
     */
    private static final boolean EARLY_NOISE =
            !"false".equals(System.getProperty("generatoraccelerator2.gpu.earlyNoise"));
    public static final LongAdder NOISE_EARLY = new LongAdder();
    public static final LongAdder ENHANCED_CHUNKS = new LongAdder();

    public static void decideHooks() {}

    /** True when no other mod's hooks touch the GPU noise path and GA2's own noise fill is on. */
    public static boolean noiseHooksAllowed() {
        return NOISE_HOOK.allowed()
                && FILL_HOOK.allowed()
                && FillSteps.allKnown()
                && RULES_HOOK.allowed()
                && VEIN_HOOK.allowed()
                && PICKER_HOOK.allowed()
                && FastFill.ENABLED;
    }

    /** Why the GPU noise path is off, or null if it is allowed. */
    public static String noiseHooksOff() {
        // FastFill is reported first; otherwise the message names each hook key that has foreign
        // entries.
        if (noiseHooksAllowed()) return null;
        if (!FastFill.ENABLED) return "GA2's noise fill is off";
        StringBuilder sb = new StringBuilder("other mods change the noise fill");
        for (String key : new String[] {"gpu.noise", "noise.fill", "noise.fillState", "noise.materialRules",
                "noise.veinRule", "noise.fluidPicker"}) {
            List<String> foreign = HookTargets.foreign(key);
            // fillState hooks are left out when FillSteps.allKnown, because the global check then
            // does not block on them and beard tests STATE_HOOK per chunk instead.
            if (!foreign.isEmpty() && !(key.equals("noise.fillState") && FillSteps.allKnown()))
                sb.append(" (").append(key).append(": ").append(foreign).append(')');
        }
        return sb.toString();
    }

    private static boolean freshProto(ChunkAccess chunk, Blender blender) {
        // Only plain proto chunks qualify: imposter wrappers, chunks with below-zero retrogen and
        // any non-empty blender all decline.
        return chunk instanceof ProtoChunk && !(chunk instanceof ImposterProtoChunk)
                && chunk.getBelowZeroRetrogen() == null
                && blender == Blender.empty();
    }

    /** Where the GPU answer is continued: the step lane inside worldgen, the background executor elsewhere, or null
     * on a Distant Horizons thread, where the continuation runs inline on the requesting thread. */
    @Nullable
    private static Executor executor() {
        Executor lane = StepLane.currentExecutor();
        if (lane != null) return lane;
        return DHThreads.onDhThread() ? null : Util.backgroundExecutor();
    }

    private static <R> CompletableFuture<ChunkAccess> onAnswer(CompletableFuture<R> gpu,
            Function<R, CompletableFuture<ChunkAccess>> then, @Nullable Executor ex) {
        // With an executor the continuation is composed asynchronously; without one the thread
        // blocks on join and runs it inline.
        if (ex != null) return gpu.thenComposeAsync(then, ex);
        try {
            return then.apply(gpu.join()); // synchronous on the requesting (DH generation) thread
        } catch (Throwable t) {
            // Any throw, including the CompletionException from join, becomes a failed future, so
            // callers see the same shape on both paths.
            return CompletableFuture.failedFuture(t);
        }
    }

    /** GPU noise fill for the chunk. Returns null when declined, so vanilla runs unchanged. */
    public static CompletableFuture<ChunkAccess> fillFromNoise(NoiseBasedChunkGenerator generator,
            Holder<NoiseGeneratorSettings> settings, Supplier<Aquifer.FluidPicker> picker, Blender blender,
            RandomState randomState, StructureManager structures, ChunkAccess chunk) {
        // The early request is taken and cleared before any decline below, so a parked future is
        // redeemed at most once, even when this call returns null.
        Ga2GpuChunk gc = Ga2GpuChunk.of(chunk);
        CompletableFuture<GpuWorldgen.NoiseResult> early = gc != null ? gc.ga2$gpuNoise() : null;
        if (early != null) gc.ga2$setGpuNoise(null); // one use
        if (cpuOnlyNow() || !GpuConfig.enabled() || !freshProto(chunk, blender) || !noiseHooksAllowed()) return null;
        GpuWorldgen wg = Gpu.worldgen(generator, settings, picker, randomState, chunk);
        if (wg == null || !wg.ready() || !wg.asking() || !Apply.fits(wg, chunk)) return null;
        // Without an early request, a chunk whose blocks this worldgen does not take is counted
        // and left to vanilla; askNoise already ran this takesBlocks test before parking a
        // request.
        if (early == null && !wg.takesBlocks(chunk.getPos())) {
            GpuWorldgen.SHARED_BLOCKS.increment();
            return null;
        }
        Executor ex = executor();
        ChunkPos pos = chunk.getPos();
        long t0 = System.nanoTime();
        CompletableFuture<GpuWorldgen.NoiseResult> gpu;
        if (early != null) {
            NOISE_EARLY.increment(); // asked right after the biomes step
            gpu = wg.timed(early);
        } else {
            // The beard is built on the executor, or inline on a Distant Horizons thread; a null
            // beard yields a null result, which takes the CPU path below.
            gpu = CompletableFuture.supplyAsync(() -> beard(wg, randomState, structures, pos),
                            ex != null ? ex : Runnable::run)
                    .thenCompose(b -> b == null ? CompletableFuture.completedFuture((GpuWorldgen.NoiseResult) null)
                            : wg.timed(wg.noise(pos, b)));
        }
        // A failed GPU future becomes null, so the chunk falls back to the CPU and only the error
        // counter records the failure.
        gpu = gpu.exceptionally(e -> {
            GPU_ERRORS.increment();
            return null;
        });
        return onAnswer(gpu, res -> {
            long t1 = System.nanoTime();
            NOISE_WAIT.add(t1 - t0);
            // True when there is no result, no terrain bundle or Frosted Caves is inactive;
            // otherwise the GPU terrain cells must pass FrostedCaves.holdsWithout against the
            // chunk's noise chunk.
            boolean frostedFits = res == null || res.terrain() == null || !FrostedCaves.active()
                    || FrostedCaves.holdsWithout(
                            ((ChunkAccessAccessor) chunk).ga2$noiseChunk(),
                            GpuTerrain.cells(res.terrain(), wg.gen.cellsPerChunk, wg.gen.minGridY(),
                                    pos.x(), pos.z(), wg.gen.fluidLava));
            // If Apply.noise reports false, the chunk is generated by the CPU fallback below.
            if (res != null && frostedFits && Apply.noise(wg, chunk, res)) {
                NOISE_GPU.increment();
                long t2 = System.nanoTime();
                NOISE_APPLY.add(t2 - t1);
                // With a terrain bundle the GPU terrain is kept for the surface step; otherwise a plain noise chunk.
                GpuTerrain.Spec spec = res.terrain() != null && gc != null && GpuTerrain.enabled()
                        && (wg.surfaceSpec != null || GpuTerrain.WITHOUT_SURFACE)
                        ? wg.terrainSpec(picker) : null;
                if (spec != null) {
                    GpuTerrain terrain = new GpuTerrain(spec, res.terrain(), pos.x(), pos.z());
                    // Liquid region tables are attached only while liquid regions are active,
                    // computed for this chunk's coordinates.
                    if (LiquidRegions.active()) {
                        terrain.liquids = LiquidRegions.table(LiquidRegions.regionsOf(randomState),
                                pos.x(), pos.z());
                    }
                    // The terrain stays on the chunk for the surface step to read.
                    gc.ga2$setGpuTerrain(terrain);
                    GpuTerrain.CHUNKS.increment();
                    // The chunk's surface kernel is asked now.
                    GpuSurfaceJob.ask(wg, chunk, structures, terrain, res);
                } else {
                    // Without terrain, a noise chunk is still created here through the generator's
                    // factory, as the vanilla fill would leave one.
                    chunk.getOrCreateNoiseChunk(c -> ((NoiseChunkFactoryInvoker) generator).ga2$createNoiseChunk(
                            c, structures, blender, randomState));
                }
                NOISE_CHUNK.since(t2);
                // Verification runs after timing stops, so NOISE_CHUNK excludes it.
                GpuVerify.noise(generator, settings, picker, randomState, chunk, structures, wg);
                return CompletableFuture.completedFuture(chunk);
            }
            NOISE_CPU.increment();
            // The generator runs with the depth raised on this thread, so a nested call into these
            // entry points returns null and vanilla handles it.
            return cpuOnly(() -> generator.fillFromNoise(blender, randomState, structures, chunk));
        }, ex);
    }

    /**
     * Same decline rules as fillFromNoise, plus the worldgen must have biome kernels and be asking
     * for biomes; null lets vanilla run.
     */
    public static CompletableFuture<ChunkAccess> createBiomes(NoiseBasedChunkGenerator generator,
            Holder<NoiseGeneratorSettings> settings, Supplier<Aquifer.FluidPicker> picker, RandomState randomState,
            Blender blender, StructureManager structures, ChunkAccess chunk) {
        if (cpuOnlyNow() || !GpuConfig.enabled() || !freshProto(chunk, blender)) return null;
        GpuWorldgen wg = Gpu.worldgen(generator, settings, picker, randomState, chunk);
        if (wg == null || !wg.ready() || !wg.biomeKernels() || !wg.askingBiomes() || !Apply.fits(wg, chunk)) return null;
        // A chunk outside this worldgen's regions is counted as shared and left to vanilla.
        if (!wg.takesRegion(chunk.getPos())) {
            GpuWorldgen.SHARED_BIOMES.increment();
            return null;
        }
        Executor ex = executor();
        long t0 = System.nanoTime();
        // Kernel failures become null, so both branches below fall back to the CPU pass.
        CompletableFuture<GpuWorldgen.BiomeResult> gpu = wg.timedBiomes(wg.biomes(chunk.getPos()))
                .exceptionally(e -> {
                    GPU_ERRORS.increment();
                    return null;
                });
        // Biome handoff: without a hand in the answer the vanilla sampling pass runs instead.
        if (wg.handsBiomes()) {
            return onAnswer(gpu, res -> {
                long t1 = System.nanoTime();
                BIOMES_WAIT.add(t1 - t0);
                // Without a hand in the answer, the vanilla pass runs on the CPU under cpuOnly.
                if (res == null || res.hand() == null) {
                    BIOMES_CPU.increment();
                    return cpuOnly(() -> generator.createBiomes(randomState, blender, structures, chunk));
                }
                // The hand state is captured before the fill, only when verification is active.
                Object[] start = GpuVerify.active() ? GpuVerify.handState(wg) : null;
                // BiomeHand gets a CPU fallback supplier that keeps the same cpuOnly guard.
                CompletableFuture<ChunkAccess> f = BiomeHand.fill(wg, chunk, res,
                        () -> cpuOnly(() -> generator.createBiomes(randomState, blender, structures, chunk)));
                BIOMES_APPLY.since(t1);
                BIOMES_HANDED.increment();
                // Verification and the early noise request run only if the fill already completed
                // normally; a pending fill skips them, and fillFromNoise then asks for the noise
                // itself.
                if (f.isDone() && !f.isCompletedExceptionally()) {
                    GpuVerify.handBiomes(generator, randomState, chunk, structures, wg, start);
                    askNoise(wg, randomState, structures, blender, chunk);
                }
                return f;
            }, ex);
        }
        // Nothing runs until Apply.biomes invokes this supplier; it then creates the chunk's noise
        // chunk if needed and takes its cached climate sampler for the spawn target.
        Supplier<Climate.Sampler> tieSampler = () -> ((NoiseChunkSamplerInvoker)
                        chunk.getOrCreateNoiseChunk(c -> ((NoiseChunkFactoryInvoker) generator).ga2$createNoiseChunk(
                                c, structures, blender, randomState)))
                .ga2$cachedClimateSampler(randomState.router(),
                        settings.value().spawnTarget());
        return onAnswer(gpu, res -> {
            long t1 = System.nanoTime();
            BIOMES_WAIT.add(t1 - t0);
            // Verification only: the kernel's leaf picks, taken before the apply.
            Climate.RTree.Leaf<Holder<Biome>>[] start = res != null && GpuVerify.active() ? wg.lastResults() : null;
            // A null result or a false from Apply.biomes sends the chunk to the vanilla pass.
            if (res != null && Apply.biomes(wg, chunk, res, tieSampler)) {
                BIOMES_APPLY.since(t1);
                BIOMES_GPU.increment();
                GpuVerify.biomes(generator, randomState, chunk, structures, wg, res, start);
                // Biomes are known, so the noise can be asked now; fillFromNoise redeems the answer.
                askNoise(wg, randomState, structures, blender, chunk);
                return CompletableFuture.completedFuture(chunk);
            }
            BIOMES_CPU.increment();
            return cpuOnly(() -> generator.createBiomes(randomState, blender, structures, chunk));
        }, ex);
    }

    /** Asks the chunk's GPU noise right after its biomes, for fillFromNoise to pick up later. */
    private static void askNoise(GpuWorldgen wg, RandomState randomState, StructureManager structures,
            Blender blender, ChunkAccess chunk) {
        // Skipped when early noise is disabled, hooks forbid the GPU noise path, or the chunk is
        // not fresh.
        if (!EARLY_NOISE || !noiseHooksAllowed() || !freshProto(chunk, blender)) return;
        Ga2GpuChunk gc = Ga2GpuChunk.of(chunk);
        if (gc == null || !wg.asking() || !wg.takesBlocks(chunk.getPos())) return;
        // The beard is built synchronously on the calling thread; when it is null nothing is
        // parked, and fillFromNoise builds the beard again itself.
        GpuWorldgen.Beard b = beard(wg, randomState, structures, chunk.getPos());
        if (b != null) gc.ga2$setGpuNoise(wg.noise(chunk.getPos(), b));
    }

    /** Marker for liquid regions whose states have no palette id. */
    public static final int[] LIQUID_WITHOUT_ID = new int[0];

    /** Liquid ids for the chunk's regions: null when liquid regions are off or the chunk has no table;
     * {@link #LIQUID_WITHOUT_ID} when the table cannot be expressed in palette ids. */
    @Nullable
    public static int[] liquids(GpuWorldgen wg, RandomState randomState, ChunkPos pos) {
        if (!wg.liquidRegions) return null;
        // Regions come from the random state and are cut to this chunk's coordinates.
        LiquidRegions.Table table = LiquidRegions.table(LiquidRegions.regionsOf(randomState), pos.x(), pos.z());
        if (table == null) return null;
        // A null from LiquidRegions.gpu means a state has no id in wg.states, which is reported
        // with the marker.
        int[] liquids = LiquidRegions.gpu(table, wg.states);
        return liquids == null ? LIQUID_WITHOUT_ID : liquids;
    }

    /** The chunk's structure pieces, jigsaw junctions, liquids and enhanced beard data for the kernels
     * ({@link BeardExtras}). Null when the chunk has to be filled on the CPU. */
    public static GpuWorldgen.Beard beard(GpuWorldgen wg, RandomState randomState, StructureManager structures, ChunkPos pos) {
        int[] liquids = liquids(wg, randomState, pos);
        if (liquids == LIQUID_WITHOUT_ID) return null; // a state outside the palette cannot be encoded by id
        // The vanilla beardifier supplies the pieces and junctions encoded below.
        Beardifier beardifier = Beardifier.forStructuresInChunk(structures, pos);
        EnhancedBeard.Chunk enhanced = null;
        int overrideId = -1;
        // Enhanced data is looked up only when the culler may not cull; null declines the chunk,
        // and an empty result counts as no data.
        if (!BeardCuller.mayCull(beardifier)) {
            enhanced = BeardExtras.enhancedFor(beardifier, pos);
            if (enhanced == null) return null;
            if (enhanced.isEmpty()) {
                enhanced = null;
            } else if (enhanced.override() != null) {
                EnhancedBeard.Adaptation o = enhanced.override();
                // Override kind 1 uses id 1 directly; any other kind searches wg.states by
                // reference, and the last match wins, e.g. states [a, b, c] with override c give
                // id 2.
                if (o.overrideKind() == 1) {
                    overrideId = 1;
                } else {
                    for (int i = 0; i < wg.states.length; i++)
                        if (wg.states[i] == o.overrideState()) overrideId = i;
                    // An override state missing from the palette cannot be encoded, so the chunk
                    // goes to the CPU.
                    if (overrideId < 0) return null;
                }
            }
            // Counted for every chunk that reached the lookup, including those whose data was
            // empty.
            ENHANCED_CHUNKS.increment();
        }
        // Declined when another mod's fill-state hook may act on this chunk.
        if (!STATE_HOOK.allowed() && FillSteps.mayActForGpu(structures, pos, beardifier, enhanced != null)) return null;
        var acc = (BeardifierAccessor) beardifier;
        // Pieces flatten to 8 ints each (box min x, y, z, max x, y, z, adjustment ordinal, ground
        // delta) and junctions to 3; two pieces and one junction give lengths 16 and 3.
        IntArrayList p = new IntArrayList(), j = new IntArrayList();
        for (var r : acc.ga2$pieces()) {
            BoundingBox b = r.box();
            p.add(b.minX()); p.add(b.minY()); p.add(b.minZ());
            p.add(b.maxX()); p.add(b.maxY()); p.add(b.maxZ());
            p.add(r.terrainAdjustment().ordinal());
            p.add(r.groundLevelDelta());
        }
        for (JigsawJunction jj : acc.ga2$junctions()) {
            j.add(jj.getSourceX()); j.add(jj.getSourceGroundY()); j.add(jj.getSourceZ());
        }
        // With nothing to encode, the shared NONE instance is returned instead of a new empty
        // Beard.
        if (p.isEmpty() && j.isEmpty() && liquids == null && enhanced == null) return GpuWorldgen.Beard.NONE;
        return new GpuWorldgen.Beard(p.toIntArray(), j.toIntArray(), liquids, enhanced, overrideId);
    }
}
