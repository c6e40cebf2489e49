package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.PoiPrefetch;
import dev.milemex.generatoraccelerator2.mixin.chunkload.SectionStorageAccessor;
import dev.milemex.generatoraccelerator2.storage.LoadPrep;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.ai.village.poi.PoiManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the chunk data read so the loaded tag is prepared ahead of time ({@link LoadPrep})
 * and the POI data is read early ({@link PoiPrefetch}).
 */
@Mixin(value = ChunkMap.class, priority = 5000)
public abstract class ChunkMapLoadMixin {
    /**
     * Shadowed so the load callback can reach the level, and through it the server thread check.
     */
    @Shadow @Final ServerLevel level;
    @Shadow @Final private PoiManager poiManager;

    @WrapOperation(method = "scheduleChunkLoad", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/server/level/ChunkMap;readChunk(Lnet/minecraft/world/level/ChunkPos;)Ljava/util/concurrent/CompletableFuture;"
    ))
    private CompletableFuture<Optional<CompoundTag>> ga2$prepareLoaded(ChunkMap map, ChunkPos pos,
                                                           Operation<CompletableFuture<Optional<CompoundTag>>> original) {
        // The vanilla read always runs first; the wrapper only chains work onto its result and
        // never replaces it.
        CompletableFuture<Optional<CompoundTag>> read = original.call(map, pos);
        boolean prepare = LoadPrep.enabled();
        boolean poi = PoiPrefetch.enabled();
        // With both features off the vanilla future is returned as is, adding no extra stage.
        if (!prepare && !poi) return read;
        // Fields are read into locals here so the later callbacks, which may run on other threads,
        // use these references.
        ServerLevel level = this.level;
        PoiManager poiManager = this.poiManager;
        return read.thenCompose(tag -> {
            // An empty tag means no stored chunk, so there is nothing to prepare and no POI read
            // is started.
            if (tag.isEmpty()) return CompletableFuture.completedFuture(tag);
            // Start the POI read before preparing the chunk so both run at the same time.
            CompletableFuture<?> poiRead = poi
                ? PoiPrefetch.start(poiManager, ((SectionStorageAccessor) poiManager).ga2$simpleRegionStorage(), pos, tag.get())
                : null;
            // Whichever branch runs, prepared completes with the same Optional that was read.
            CompletableFuture<Optional<CompoundTag>> prepared;
            if (!prepare) {
                prepared = CompletableFuture.completedFuture(tag);
            } else if (!level.getServer().isSameThread()) {
                // Not on the server thread: prepare inline.
                LoadPrep.prepare(level, pos, tag.get());
                prepared = CompletableFuture.completedFuture(tag);
            } else {
                // On the server thread the preparation is moved onto the main worker executor so
                // the server thread is not blocked by it.
                prepared = CompletableFuture.supplyAsync(() -> {
                    LoadPrep.prepare(level, pos, tag.get());
                    return tag;
                }, Util.backgroundExecutor());
            }
            // Wait for the POI read too, but ignore its outcome; the result is always the chunk tag.
            return poiRead == null ? prepared : prepared.thenCombine(poiRead.handle((o, e) -> null),
                (committed, o) -> committed);
        });
    }
}
