/*
 * Intercepts ChunkStatus generation so each step's vanilla task can be replaced by a ParallelSteps
 * version. The outer wrapper packs the task arguments into a StepCall and picks a ParallelSteps
 * entry by status. It runs the vanilla task inline when no entry applies or the entry returns
 * null. The surface and carving wrappers look up StepCall.current() and divert work only when it
 * concerns that call's chunk, passing the resulting future to StepCall.async. Two further wrappers
 * delegate heightmap priming to HeightmapPriming and bracket feature placement with FeatureCensus
 * start and end calls.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.util.Either;

import dev.milemex.generatoraccelerator2.chunkio.HeightmapPriming;
import dev.milemex.generatoraccelerator2.features.FeatureCensus;
import dev.milemex.generatoraccelerator2.scheduling.ParallelSteps;
import dev.milemex.generatoraccelerator2.scheduling.StepCall;
import dev.milemex.generatoraccelerator2.scheduling.StepLane;
import dev.milemex.generatoraccelerator2.scheduling.StepThreads;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes generation steps (structure starts/references, surface, carvers, features, light initialization)
 * through ParallelSteps; steps without a parallel form run as vanilla.
 */
@Mixin(value = ChunkStatus.class, priority = 5000)
public abstract class ChunkStatusStepsMixin {

    /**
     * Wraps the GenerationTask invocation inside m_280308_ and returns the future from whichever
     * route is chosen, so callers receive the same Either-typed future whether the step ran
     * through ParallelSteps or as vanilla.
     */
    @WrapOperation(
            method = "m_280308_",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkStatus$GenerationTask;m_214024_"
                            + "(Lnet/minecraft/world/level/chunk/ChunkStatus;Ljava/util/concurrent/Executor;"
                            + "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                            + "Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;"
                            + "Lnet/minecraft/server/level/ThreadedLevelLightEngine;Ljava/util/function/Function;"
                            + "Ljava/util/List;Lnet/minecraft/world/level/chunk/ChunkAccess;)"
                            + "Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> ga2$steps(
            ChunkStatus.GenerationTask task, ChunkStatus status, Executor executor, ServerLevel level,
            ChunkGenerator generator, StructureTemplateManager templates, ThreadedLevelLightEngine lightEngine,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunk,
            List<ChunkAccess> neighbors, ChunkAccess chunk,
            Operation<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> original) {
        // The lambda captures the exact arguments of this invocation, so anything holding the
        // StepCall can still run the wrapped vanilla task unchanged.
        StepCall call = new StepCall(status, executor, level, generator, templates, lightEngine, fullChunk,
                neighbors, chunk,
                () -> original.call(task, status, executor, level, generator, templates, lightEngine, fullChunk,
                        neighbors, chunk));

        // Stays null when the status matches no parallel route or the chosen ParallelSteps method
        // returns null, and either case sends the last line to runInline.
        CompletableFuture<ChunkAccess> future = null;
        // These two statuses never reach the future-based path and return straight from this
        // branch.
        if (status == ChunkStatus.f_62318_ || status == ChunkStatus.f_62317_) {
            // These two steps run inline, on the level's step lane when called from the vanilla mailbox.
            if (StepThreads.onVanillaMailbox()) {
                // Hands runInline to StepLane.withLevel together with the lane from
                // StepLane.level; off the vanilla mailbox, runInline is called directly on the
                // current thread.
                return StepLane.withLevel(StepLane.level(call), call::runInline);
            }
            return call.runInline();
        } else if (status == ChunkStatus.f_62315_) {
            future = ParallelSteps.structureStarts(call);
        } else if (status == ChunkStatus.f_62316_) {
            future = ParallelSteps.structureReferences(call);
        } else if (status == ChunkStatus.f_62319_) {
            future = ParallelSteps.surfaceStep(call);
        } else if (status == ChunkStatus.f_62322_) {
            future = ParallelSteps.features(call);
        } else if (status == ChunkStatus.f_279614_) {
            future = ParallelSteps.initializeLight(call);
        }

        // StepCall.result turns a non-null future into this method's return type. For example, if
        // ParallelSteps.features returns null, the features status still completes through
        // runInline.
        return future != null ? StepCall.result(future) : call.runInline();
    }

    /** Hands surface building to ParallelSteps when it belongs to the current step call. */
    @WrapOperation(method = "m_156246_", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;m_214194_"
                            + "(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureManager;"
                            + "Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/chunk/ChunkAccess;)V"))
    private static void ga2$parallelSurface(ChunkGenerator generator, WorldGenRegion region,
                                            StructureManager structures, RandomState randomState, ChunkAccess chunk,
                                            Operation<Void> original) {
        // The current StepCall's chunk is compared by reference with the chunk being surfaced, so
        // a surface call for any other chunk, or one made with no active StepCall, keeps vanilla
        // behaviour.
        StepCall call = StepCall.current();
        CompletableFuture<ChunkAccess> future = call == null || call.chunk() != chunk ? null
                : ParallelSteps.surface(call, generator, region,
                        () -> original.call(generator, region, structures, randomState, chunk));
        // A null future covers three cases: no current call, a different chunk, or
        // ParallelSteps.surface returning null. All three run the original synchronously.
        if (future == null) {
            original.call(generator, region, structures, randomState, chunk);
        } else {
            // The original is not called on this thread here. It is reachable only through the
            // supplier given to ParallelSteps, and the future goes to StepCall.async.
            StepCall.async(future);
        }
    }

    /** Hands carving to ParallelSteps when it belongs to the current step call. */
    @WrapOperation(method = "m_289182_", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;m_213679_"
                            + "(Lnet/minecraft/server/level/WorldGenRegion;JLnet/minecraft/world/level/levelgen/RandomState;"
                            + "Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/world/level/StructureManager;"
                            + "Lnet/minecraft/world/level/chunk/ChunkAccess;"
                            + "Lnet/minecraft/world/level/levelgen/GenerationStep$Carving;)V"))
    private static void ga2$parallelCarvers(ChunkGenerator generator, WorldGenRegion region, long seed,
                                            RandomState randomState, BiomeManager biomeManager,
                                            StructureManager structures, ChunkAccess chunk,
                                            GenerationStep.Carving carving, Operation<Void> original) {
        // Same reference check as for surface: carving is diverted only for the chunk of the
        // active StepCall. The region is not passed to ParallelSteps.carvers and is only captured
        // in the fallback supplier.
        StepCall call = StepCall.current();
        CompletableFuture<ChunkAccess> future = call == null || call.chunk() != chunk ? null
                : ParallelSteps.carvers(call, generator,
                        () -> original.call(generator, region, seed, randomState, biomeManager, structures, chunk,
                                carving));
        if (future == null) {
            original.call(generator, region, seed, randomState, biomeManager, structures, chunk, carving);
        } else {
            // As with surface, the future is passed to StepCall.async, and the vanilla carver runs
            // only through the supplier.
            StepCall.async(future);
        }
    }

    /** Lets HeightmapPriming prime the heightmaps, falling back to the vanilla priming call. */
    @WrapOperation(method = "m_279978_", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/Heightmap;m_64256_"
                            + "(Lnet/minecraft/world/level/chunk/ChunkAccess;Ljava/util/Set;)V"))
    private static void ga2$primeFromWorldgenMaps(ChunkAccess chunk, Set<Heightmap.Types> types,
                                                  Operation<Void> original) {
        // The lambda turns the original call into a two-argument callback, so HeightmapPriming can
        // call vanilla priming with any chunk and type set it chooses.
        HeightmapPriming.prime(chunk, types, (c, t) -> original.call(c, t));
    }

    /** Ticks the feature census for this chunk-step when it's on; otherwise vanilla. */
    @WrapOperation(method = "m_279978_", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;m_213609_"
                            + "(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;"
                            + "Lnet/minecraft/world/level/StructureManager;)V"))
    private static void ga2$census(ChunkGenerator generator, WorldGenLevel region, ChunkAccess chunk,
                                   StructureManager structures, Operation<Void> original) {
        // With the census off, the original runs without any FeatureCensus calls.
        if (!FeatureCensus.on) {
            original.call(generator, region, chunk, structures);
            return;
        }
        // chunkStart receives the region, and the finally block pairs each chunkStart with a
        // chunkEnd even when feature placement throws.
        FeatureCensus.chunkStart(region);
        try {
            original.call(generator, region, chunk, structures);
        } finally {
            FeatureCensus.chunkEnd();
        }
    }
}
