package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.PoiPrefetch;
import dev.milemex.generatoraccelerator2.mixin.chunkload.SectionStorageAccessor;
import dev.milemex.generatoraccelerator2.storage.LoadPrep;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3898;
import net.minecraft.class_4153;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the chunk data read so the loaded tag is prepared ahead of time ({@link LoadPrep})
 * and the POI data is read early ({@link PoiPrefetch}).
 */
@Mixin(value = class_3898.class, priority = 5000)
public abstract class ChunkMapLoadMixin {
    /**
     * Shadowed so the load callback can reach the level, and through it the server thread check.
     */
    @Shadow @Final class_3218 field_17214;
    @Shadow @Final private class_4153 field_18808;

    @WrapOperation(method = "method_20619", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_3898;method_43383(Lnet/minecraft/class_1923;)Ljava/util/concurrent/CompletableFuture;"
    ))
    private CompletableFuture<Optional<class_2487>> ga2$prepareLoaded(class_3898 map, class_1923 pos,
                                                           Operation<CompletableFuture<Optional<class_2487>>> original) {
        // The vanilla read always runs first; the wrapper only chains work onto its result and
        // never replaces it.
        CompletableFuture<Optional<class_2487>> read = original.call(map, pos);
        boolean prepare = LoadPrep.enabled();
        boolean poi = PoiPrefetch.enabled();
        // With both features off the vanilla future is returned as is, adding no extra stage.
        if (!prepare && !poi) return read;
        // Fields are read into locals here so the later callbacks, which may run on other threads,
        // use these references.
        class_3218 level = this.field_17214;
        class_4153 poiManager = this.field_18808;
        return read.thenCompose(tag -> {
            // An empty tag means no stored chunk, so there is nothing to prepare and no POI read
            // is started.
            if (tag.isEmpty()) return CompletableFuture.completedFuture(tag);
            // Start the POI read before preparing the chunk so both run at the same time.
            CompletableFuture<?> poiRead = poi
                ? PoiPrefetch.start(poiManager, ((SectionStorageAccessor) poiManager).ga2$simpleRegionStorage(), pos, tag.get())
                : null;
            // Whichever branch runs, prepared completes with the same Optional that was read.
            CompletableFuture<Optional<class_2487>> prepared;
            if (!prepare) {
                prepared = CompletableFuture.completedFuture(tag);
            } else if (!level.method_8503().method_18854()) {
                // Not on the server thread: prepare inline.
                LoadPrep.prepare(level, pos, tag.get());
                prepared = CompletableFuture.completedFuture(tag);
            } else {
                // On the server thread the preparation is moved onto the main worker executor so
                // the server thread is not blocked by it.
                prepared = CompletableFuture.supplyAsync(() -> {
                    LoadPrep.prepare(level, pos, tag.get());
                    return tag;
                }, class_156.method_18349());
            }
            // Wait for the POI read too, but ignore its outcome; the result is always the chunk tag.
            return poiRead == null ? prepared : prepared.thenCombine(poiRead.handle((o, e) -> null),
                (committed, o) -> committed);
        });
    }
}
