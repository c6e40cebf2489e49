package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.PoiPrefetch;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2839;
import net.minecraft.class_2852;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_9240;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disk chunk loading: on entry the POI prefetch context is opened and the load is counted;
 * on return the context is closed and the disk-decode time is recorded.
 */
@Mixin(class_2852.class)
public abstract class ChunkSerializerLoadMixin {

    /**
     * Per-thread load start time, since chunk deserialization may run on several threads
     * at once.
     */
    @Unique
    private static final ThreadLocal<long[]> GA2$START = ThreadLocal.withInitial(() -> new long[1]);

    /**
     * Opened at HEAD, so POI section reads made during deserialization can use the prefetch
     * context for this position.
     */
    @Inject(method = "method_12395", at = @At("HEAD"))
    private static void ga2$enterLoad(class_3218 level, class_4153 poi, class_9240 info,
                                      class_1923 pos, class_2487 tag, CallbackInfoReturnable<class_2839> cir) {
        PoiPrefetch.enter(poi, pos, tag);
        ChunkLoadStats.loadedFromDisk(level, pos);
        // The start time is per thread because one static method may run on several threads at
        // once.
        GA2$START.get()[0] = System.nanoTime();
    }

    /**
     * RETURN injection does not fire when the method throws; in that case the prefetch context
     * stays open and no time is recorded for this load.
     */
    @Inject(method = "method_12395", at = @At("RETURN"))
    private static void ga2$exitLoad(class_3218 level, class_4153 poi, class_9240 info,
                                     class_1923 pos, class_2487 tag, CallbackInfoReturnable<class_2839> cir) {
        PoiPrefetch.exit();
        ChunkLoadStats.DISK_LOAD.record(System.nanoTime() - GA2$START.get()[0]);
    }
}
