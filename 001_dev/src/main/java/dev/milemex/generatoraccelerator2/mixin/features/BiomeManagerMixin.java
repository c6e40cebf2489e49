package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.surface.BiomeZoom;
import dev.milemex.generatoraccelerator2.surface.NoiseBiomeMemo;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Zooms biome lookups off a {@link Ga2Region} grid during world generation
 * instead of sampling the biome noise.
 *
 * <p>When the noise source is a region with a zoom, or a {@link NoiseBiomeMemo}
 * is active on this thread, {@link BiomeManager#getBiome} is answered from it;
 * otherwise vanilla runs. With the {@code generatoraccelerator2.verify.regionBiome}
 * property set to N &gt; 0, every N-th region lookup is compared against vanilla
 * and the first mismatches are logged.
 */
@Mixin(value = BiomeManager.class, priority = 5000)
public abstract class BiomeManagerMixin {
    /**
     * The source this manager samples; its runtime type picks between region zoom and the
     * per-thread memo.
     */
    @Shadow @Final private BiomeManager.NoiseBiomeSource noiseBiomeSource;

    /**
     * Read once at class load, so changing the property later has no effect; 0 or negative
     * disables verification.
     */
    @Unique private static final int GA2_VERIFY_EVERY =
            Integer.getInteger("generatoraccelerator2.verify.regionBiome", 0);
    /**
     * Counts region lookups while verification is on; shared by all threads, hence atomic.
     */
    @Unique private static final AtomicLong GA2_SEEN = new AtomicLong();
    /**
     * Mismatch count; only the first 10 are logged, so a bad zoom cannot flood the log.
     */
    @Unique private static final AtomicLong GA2_DIFFERING = new AtomicLong();

    @WrapMethod(method = "getBiome")
    private Holder<Biome> ga2$regionZoom(BlockPos pos, Operation<Holder<Biome>> original) {
        // A null result means neither a region zoom nor a memo applies.
        Holder<Biome> zoom = ga2$fastBiome(pos);
        if (zoom == null) {
            return original.call(pos); // no region zoom available — vanilla
        }
        // Verification only runs when a fast answer exists, so vanilla lookups are never
        // double-checked.
        if (GA2_VERIFY_EVERY > 0) {
            ga2$verify(pos, zoom, original);
        }
        return zoom;
    }

    /** Region-zoom lookup for this manager's noise source, or null to fall back. */
    @Unique
    private Holder<Biome> ga2$fastBiome(BlockPos pos) {
        // Region noise source: zoom off its grid.
        if (noiseBiomeSource instanceof Ga2Region region) {
            // A region may exist without a zoom; null here sends the lookup to vanilla.
            BiomeZoom zoom = region.ga2$zoom();
            if (zoom == null) {
                return null;
            }
            Holder<Biome> biome = zoom.biome(pos.getX(), pos.getY(), pos.getZ());
            // Counter only when detailed stats are on, keeping the hot path free of contention
            // otherwise.
            if (FeatureStats.DETAILED) {
                FeatureStats.REGION_BIOME_LOOKUPS.increment();
            }
            return biome;
        }
        // Any other source: use the current thread's memo, if there is one.
        NoiseBiomeMemo memo = NoiseBiomeMemo.current();
        // The cast through Object is needed because the mixin class is not a BiomeManager subtype
        // at compile time.
        return memo != null ? memo.biome((BiomeManager) (Object) this, pos.getX(), pos.getY(), pos.getZ()) : null;
    }

    @Unique
    private void ga2$verify(BlockPos pos, Holder<Biome> zoom, Operation<Holder<Biome>> original) {
        // Memo answers are not sampled; with N = 100, lookups 100, 200, 300 and so on are checked
        // against vanilla.
        if (noiseBiomeSource instanceof Ga2Region && GA2_SEEN.incrementAndGet() % GA2_VERIFY_EVERY == 0) {
            Holder<Biome> vanilla = original.call(pos);
            // Holders are compared by identity, so the same biome from two different holder
            // instances would still count as a mismatch.
            if (vanilla != zoom && GA2_DIFFERING.incrementAndGet() <= 10) {
                Ga2Log.get("Verify").warn("region biome mismatch at {}: expected {}, got {}",
                        pos, vanilla.getRegisteredName(), zoom.getRegisteredName());
            }
        }
    }

}
