/*
 * Hooks each chunk status task so ParallelSteps can replace it with its own future, keeping
 * vanilla's code as the fallback. Whole steps (surface, structure starts, structure references,
 * features, light) are tried at HEAD, and a non-null future cancels vanilla; surface and carvers
 * can instead hand only their inner generator call to ParallelSteps, and the resulting future
 * reaches the method's return through a per-call shared local. Noise and biomes are never replaced
 * but run with the chunk's level bound through StepLane when on the vanilla mailbox. Feature
 * placement also routes heightmap priming through HeightmapPriming and brackets decoration for
 * FeatureCensus.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.milemex.generatoraccelerator2.chunkio.HeightmapPriming;
import dev.milemex.generatoraccelerator2.features.FeatureCensus;
import dev.milemex.generatoraccelerator2.scheduling.ParallelSteps;
import dev.milemex.generatoraccelerator2.scheduling.StepLane;
import dev.milemex.generatoraccelerator2.scheduling.StepThreads;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Routes chunk status steps through ParallelSteps; a null future from it lets vanilla run.
@Mixin(value = ChunkStatusTasks.class, priority = 5000)
public abstract class ChunkStatusTasksMixin {

    // On the vanilla mailbox, runs the step with the chunk's level bound to the lane.
    @WrapMethod(method = "generateNoise")
    private static CompletableFuture<ChunkAccess> ga2$noiseLane(WorldGenContext ctx, ChunkStep step,
                                                                StaticCache2D<GenerationChunkHolder> cache,
                                                                ChunkAccess chunk,
                                                                Operation<CompletableFuture<ChunkAccess>> original) {
        // Off the vanilla mailbox the step runs as vanilla, with no level bound.
        if (!StepThreads.onVanillaMailbox()) {
            return original.call(ctx, step, cache, chunk);
        }
        // The vanilla step runs as a callback inside StepLane.withLevel, with the level that
        // StepLane.level picks from this cache and chunk.
        return StepLane.withLevel(StepLane.level(cache, chunk), () -> original.call(ctx, step, cache, chunk));
    }

    @WrapMethod(method = "generateBiomes")
    private static CompletableFuture<ChunkAccess> ga2$biomeLane(WorldGenContext ctx, ChunkStep step,
                                                                StaticCache2D<GenerationChunkHolder> cache,
                                                                ChunkAccess chunk,
                                                                Operation<CompletableFuture<ChunkAccess>> original) {
        // Same binding as the noise step, applied to biomes.
        if (!StepThreads.onVanillaMailbox()) {
            return original.call(ctx, step, cache, chunk);
        }
        return StepLane.withLevel(StepLane.level(cache, chunk), () -> original.call(ctx, step, cache, chunk));
    }

    // A null future lets vanilla run.
    @Inject(method = "generateSurface", at = @At("HEAD"), cancellable = true)
    private static void ga2$surfaceStep(WorldGenContext ctx, ChunkStep step,
                                        StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                        CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // When this returns a future, the whole vanilla surface method is skipped, so the
        // buildSurface wrap below is not reached in that call.
        var future = ParallelSteps.surfaceStep(ctx, step, cache, chunk);
        if (future != null) {
            cir.setReturnValue(future);
        }
    }

    // require = 0: if this call can't be matched, the surface is built inline as in vanilla
    // rather than failing the mixin at load.
    @WrapOperation(method = "generateSurface",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;buildSurface(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/chunk/ChunkAccess;)V"),
            require = 0)
    private static void ga2$parallelSurface(ChunkGenerator generator, WorldGenRegion region, StructureManager sm,
                                            RandomState randomState, ChunkAccess chunk,
                                            Operation<Void> original,
                                            @Local(argsOnly = true) ChunkStep step,
                                            @Local(argsOnly = true) StaticCache2D<GenerationChunkHolder> cache,
                                            @Share("ga2$async") LocalRef<CompletableFuture<ChunkAccess>> async) {
        // Reached only when the HEAD hook let vanilla run; the vanilla buildSurface call is passed
        // as a callback so ParallelSteps decides where it runs.
        var future = ParallelSteps.surface(step, cache, chunk, generator, region,
                () -> original.call(generator, region, sm, randomState, chunk));
        // Null means no offload: buildSurface runs inline here and the shared local stays null, so
        // the return hook keeps vanilla's own future.
        if (future == null) {
            original.call(generator, region, sm, randomState, chunk);
        } else {
            // Stored rather than returned, since this wrapped call returns void; vanilla then
            // finishes the method, and the return hook swaps its result for this future.
            async.set(future);
        }
    }

    // The future is produced inside the method, so it's handed to the return through a shared local.
    @ModifyReturnValue(method = "generateSurface", at = @At("RETURN"))
    private static CompletableFuture<ChunkAccess> ga2$surfaceFuture(CompletableFuture<ChunkAccess> done,
                                                                    @Share("ga2$async") LocalRef<CompletableFuture<ChunkAccess>> async) {
        // The shared local is fresh for each generateSurface call, so a value here can only come
        // from the buildSurface wrap in that same call. Example: the wrap offloads and stores
        // future F, vanilla returns done, and the caller receives F.
        var future = async.get();
        return future != null ? future : done;
    }

    @WrapOperation(method = "generateCarvers",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;applyCarvers(Lnet/minecraft/server/level/WorldGenRegion;JLnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/chunk/ChunkAccess;)V"),
            require = 0)
    private static void ga2$parallelCarvers(ChunkGenerator generator, WorldGenRegion region, long seed,
                                            RandomState randomState, BiomeManager biomeManager,
                                            StructureManager sm, ChunkAccess chunk,
                                            Operation<Void> original,
                                            @Local(argsOnly = true) ChunkStep step,
                                            @Local(argsOnly = true) StaticCache2D<GenerationChunkHolder> cache,
                                            @Share("ga2$async") LocalRef<CompletableFuture<ChunkAccess>> async) {
        // Same scheme as surface, for applyCarvers; the region, seed and biome manager reach
        // ParallelSteps only through the callback.
        var future = ParallelSteps.carvers(step, cache, chunk, generator,
                () -> original.call(generator, region, seed, randomState, biomeManager, sm, chunk));
        if (future == null) {
            // Null future: carvers run inline and vanilla's return stands.
            original.call(generator, region, seed, randomState, biomeManager, sm, chunk);
        } else {
            async.set(future);
        }
    }

    @ModifyReturnValue(method = "generateCarvers", at = @At("RETURN"))
    private static CompletableFuture<ChunkAccess> ga2$carversFuture(CompletableFuture<ChunkAccess> done,
                                                                    @Share("ga2$async") LocalRef<CompletableFuture<ChunkAccess>> async) {
        // The ga2$async name also appears in the surface hooks, but shared locals belong to one
        // call of one target method, so the two never see each other's futures.
        var future = async.get();
        return future != null ? future : done;
    }

    @Inject(method = "generateStructureStarts", at = @At("HEAD"), cancellable = true)
    private static void ga2$parallelStructureStarts(WorldGenContext ctx, ChunkStep step,
                                                    StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                                    CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Unlike surface and carvers there is no inner-call path here: either ParallelSteps
        // supplies the whole step's future or vanilla runs the step unchanged.
        var future = ParallelSteps.structureStarts(ctx, step, cache, chunk);
        if (future != null) {
            cir.setReturnValue(future);
        }
    }

    @Inject(method = "generateStructureReferences", at = @At("HEAD"), cancellable = true)
    private static void ga2$parallelStructureReferences(WorldGenContext ctx, ChunkStep step,
                                                        StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                                        CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Same all-or-nothing choice for structure references.
        var future = ParallelSteps.structureReferences(ctx, step, cache, chunk);
        if (future != null) {
            cir.setReturnValue(future);
        }
    }

    @WrapOperation(method = "generateFeatures",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/Heightmap;primeHeightmaps(Lnet/minecraft/world/level/chunk/ChunkAccess;Ljava/util/Set;)V"),
            require = 0)
    private static void ga2$primeFromWorldgenMaps(ChunkAccess chunk, Set<Heightmap.Types> types,
                                                  Operation<Void> original) {
        // The vanilla priming call is handed to HeightmapPriming as a callback, so whether and how
        // it runs for this chunk and set of heightmap types is decided there.
        HeightmapPriming.prime(chunk, types, (c, t) -> original.call(c, t));
    }

    // Brackets biome decoration with census start/end while the census is on.
    @WrapOperation(method = "generateFeatures",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;applyBiomeDecoration(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/StructureManager;)V"),
            require = 0)
    private static void ga2$census(ChunkGenerator generator, WorldGenLevel region, ChunkAccess chunk,
                                   StructureManager structureManager, Operation<Void> original) {
        // With the census off, decoration runs with no extra calls.
        if (!FeatureCensus.on) { original.call(generator, region, chunk, structureManager); return; }
        // chunkStart receives the region being decorated before any feature is placed.
        FeatureCensus.chunkStart(region);
        // chunkEnd sits in finally so it runs even when decoration throws, keeping each start
        // paired with an end.
        try { original.call(generator, region, chunk, structureManager); }
        finally { FeatureCensus.chunkEnd(); }
    }

    @Inject(method = "generateFeatures", at = @At("HEAD"), cancellable = true)
    private static void ga2$parallelFeatures(WorldGenContext ctx, ChunkStep step,
                                             StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                             CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // A future here skips vanilla's feature method for this call, so the priming and census
        // wraps above act only when ParallelSteps returns null.
        var future = ParallelSteps.features(ctx, step, cache, chunk);
        if (future != null) cir.setReturnValue(future);
    }

    @Inject(method = "initializeLight", at = @At("HEAD"), cancellable = true)
    private static void ga2$initializeLight(WorldGenContext ctx, ChunkStep step,
                                            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Light initialization follows the same rule: a non-null future replaces the step, null
        // leaves vanilla to run.
        var future = ParallelSteps.initializeLight(ctx, step, cache, chunk);
        if (future != null) cir.setReturnValue(future);
    }
}
