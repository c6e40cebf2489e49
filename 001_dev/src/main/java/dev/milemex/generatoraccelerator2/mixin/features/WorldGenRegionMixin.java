/*
 * Adds to WorldGenRegion the Ga2Region state that fast feature paths read. The constructor tail
 * caches the center chunk coordinates, write radius, dimension Y range and upgrade Y range. When
 * the feature hooks and region cache are allowed, it also builds a RegionChunks cache and decides
 * whether block reads may go through RegionReads. ga2$chunk answers chunk lookups from that cache,
 * falling back to vanilla getChunk on a miss or in verify mode, and ga2$ensureCanWrite answers
 * in-radius writes from the cached fields. The biome zoom, reader, placement context and zoom
 * biome list are built lazily on first request and then reused.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.FeaturesConfig;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionChunks;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;
import dev.milemex.generatoraccelerator2.state.PoiStates;
import dev.milemex.generatoraccelerator2.surface.BiomeZoom;
import dev.milemex.generatoraccelerator2.surface.SurfaceHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Feature-gen state on a {@code WorldGenRegion} held via {@link Ga2Region}: chunk lookups and
 *  write-radius checks use fields cached here once at construction (cf.
 *  {@link WorldGenRegionHeightsMixin}). */
@Mixin(value = WorldGenRegion.class, priority = 5000)
public abstract class WorldGenRegionMixin implements Ga2Region {

    private static final Logger GA2_LOGGER = Ga2Log.get("Features");

    /**
     * Shadows of vanilla final fields, read once in ga2$init; ensureCanWrite is the vanilla check
     * used for positions outside the cached write radius.
     */
    @Shadow @Final private ChunkAccess center;
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private ChunkStep generatingStep;
    @Shadow @Final private DimensionType dimensionType;
    @Shadow @Final private BiomeManager biomeManager;
    @Shadow public abstract boolean ensureCanWrite(BlockPos pos);

    /**
     * Null when the hooks or region cache were off at construction; ga2$chunk then always asks
     * vanilla and ga2$zoom refuses.
     */
    @Unique private RegionChunks ga2$chunks;
    @Unique private int ga2$centerX, ga2$centerZ, ga2$writeRadius;
    @Unique private boolean ga2$upgrading;
    /**
     * Only assigned when the center chunk is upgrading; the max is exclusive.
     */
    @Unique private int ga2$upgradeMinY, ga2$upgradeMaxY;
    /**
     * minY is inclusive and maxY exclusive: minY -64 with height 384 gives -64 and 320.
     */
    @Unique private int ga2$minY, ga2$maxY;
    /**
     * When set, every ga2$chunk call also queries vanilla so the cached entry can be compared.
     */
    @Unique private boolean ga2$verify;
    @Unique private BiomeZoom ga2$zoom;
    @Unique private boolean ga2$noZoom;

    @Unique private RegionReads ga2$reads;
    /**
     * Only set in the branch that also creates ga2$chunks, so ga2$reads can rely on the cache for
     * its radius.
     */
    @Unique private boolean ga2$readsAllowed;

    @Unique private Holder<Biome>[] ga2$zoomBiomes;
    /**
     * A separate flag is needed because null is a valid, remembered result of ga2$zoomBiomes.
     */
    @Unique private boolean ga2$zoomBiomesDone;

    @Unique private PlacementContext ga2$placementContext;

    /**
     * Runs at the constructor tail so the shadowed final fields are already assigned.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$init(CallbackInfo ci) {
        this.ga2$centerX = this.center.getPos().x();
        this.ga2$centerZ = this.center.getPos().z();
        this.ga2$writeRadius = this.generatingStep.blockStateWriteRadius();
        this.ga2$minY = this.dimensionType.minY();
        this.ga2$maxY = this.dimensionType.minY() + this.dimensionType.height();
        this.ga2$upgrading = this.center.isUpgrading();
        if (this.ga2$upgrading) {
            LevelHeightAccessor acc = this.center.getHeightAccessorForGeneration();
            this.ga2$upgradeMinY = acc.getMinY();
            // Adding 1 turns getMaxY's inclusive top into the exclusive bound tested by y <
            // upgradeMaxY in ga2$ensureCanWrite.
            this.ga2$upgradeMaxY = acc.getMaxY() + 1;
        }
        if (FeatureHooks.enabled() && FeaturesCompat.regionCacheAllowed()) {
            this.ga2$chunks = new RegionChunks(this.center.getPos(), this.generatingStep.directDependencies());
            this.ga2$verify = FeaturesConfig.verifyCache();
            FeatureStats.REGIONS.increment();
            // Region reads also need the exact WorldGenRegion class, not a subclass.
            this.ga2$readsAllowed = ga2$plain() && FeaturesCompat.regionReadsAllowed();
        }
    }

    // ---- Ga2Region implementation ----

    @Override
    public BiomeZoom ga2$zoom() {
        // Built lazily once per region; a refusal is remembered in ga2$noZoom.
        BiomeZoom z = this.ga2$zoom;
        if (z == null) {
            if (this.ga2$noZoom) return null;
            // Refused without the chunk cache, when the config or surface hooks disallow it, or
            // when biomeManager is a BiomeManager subclass.
            if (this.ga2$chunks == null || !FeaturesConfig.biomeZoom() || !SurfaceHooks.zoomAllowed()
                    || this.biomeManager.getClass() != BiomeManager.class) {
                this.ga2$noZoom = true;
                return null;
            }
            // Center chunk coordinates shifted to block coordinates of its corner: chunk x 3 gives
            // block x 48.
            z = BiomeZoom.forRegion(this.biomeManager, this.ga2$centerX << 4, this.ga2$centerZ << 4,
                    this.ga2$minY, this.ga2$maxY, this);
            this.ga2$zoom = z;
            FeatureStats.REGION_ZOOMS.increment();
        }
        // A zoom owned by another object stays cached in ga2$zoom, but callers get null.
        return z.owner() == this ? z : null;
    }

    @Override public RegionReads ga2$reads() {
        RegionReads r = this.ga2$reads;
        // Built on first call only when allowed; otherwise every call returns null.
        if (r == null && this.ga2$readsAllowed) {
            r = this.ga2$reads = new RegionReads(this, this.ga2$centerX, this.ga2$centerZ, this.ga2$chunks.radius());
        }
        return r;
    }

    @Override public PlacementContext ga2$placementContext(ChunkGenerator generator) {
        PlacementContext c = this.ga2$placementContext;
        // The context is rebuilt when a different generator instance is passed (reference
        // comparison); only one context is kept.
        if (c == null || c.generator() != generator) {
            c = this.ga2$placementContext = new PlacementContext((WorldGenRegion) (Object) this, generator, Optional.empty());
        }
        return c;
    }

    @Override public boolean ga2$plain() {
        // True only for the exact WorldGenRegion class, so subclasses never take the plain fast
        // paths.
        return (Object) getClass() == WorldGenRegion.class;
    }

    @Override public WorldGenLevel ga2$level() {
        return (WorldGenRegion) (Object) this;
    }

    @Override
    public ChunkAccess ga2$chunk(int cx, int cz) {
        RegionChunks cache = this.ga2$chunks;
        // Without a cache, the call is the vanilla lookup at EMPTY status with required set to
        // true.
        if (cache == null) {
            return ((WorldGenRegion) (Object) this).getChunk(cx, cz, ChunkStatus.EMPTY, true);
        }
        ChunkAccess cached = cache.get(cx, cz, ChunkStatus.EMPTY);
        // In verify mode, a hit still falls through to the vanilla lookup.
        if (cached != null && !this.ga2$verify) {
            if (FeatureStats.DETAILED) FeatureStats.CHUNK_CACHE_HITS.increment();
            return cached;
        }
        // miss, or verification on: ask vanilla and compare with the cached entry
        ChunkAccess c = ((WorldGenRegion) (Object) this).getChunk(cx, cz, ChunkStatus.EMPTY, true);
        // A mismatch is only logged; the vanilla chunk is still returned and replaces the cached
        // entry.
        if (cached != null && cached != c) {
            GA2_LOGGER.error("region chunk cache mismatch at {}, {}: cached {}, vanilla {}",
                    cx, cz, cached.getClass().getSimpleName(), c.getClass().getSimpleName());
        }
        if (FeatureStats.DETAILED) FeatureStats.CHUNK_CACHE_MISSES.increment();
        // Stores the vanilla chunk on every miss and on every verified lookup.
        cache.put(cx, cz, c);
        return c;
    }

    @Override
    public Holder<Biome>[] ga2$zoomBiomes() {
        // distinct biomes of the 3x3 chunks around the center; null if any chunk or section
        // can't be enumerated
        if (this.ga2$zoomBiomesDone) return this.ga2$zoomBiomes;
        // Set before the scan, so an early null return is also remembered and never rescanned.
        this.ga2$zoomBiomesDone = true;
        List<Holder<Biome>> biomes = new ArrayList<>(4);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Looks up the 3x3 chunks at BIOMES status without requiring them; any missing
                // chunk makes the whole result null.
                ChunkAccess chunk = ((WorldGenRegion) (Object) this).getChunk(
                        this.ga2$centerX + dx, this.ga2$centerZ + dz, ChunkStatus.BIOMES, false);
                if (chunk == null) return null;
                for (LevelChunkSection section : chunk.getSections()) {
                    // only paletted containers with a non-global palette can be enumerated
                    if (!(section.getBiomes() instanceof PalettedContainer<Holder<Biome>> pc)) return null;
                    Palette<Holder<Biome>> pal = pc.data.palette();
                    if (pal instanceof GlobalPalette) return null;
                    // dedup by reference
                    for (int i = 0; i < pal.getSize(); i++) {
                        Holder<Biome> b = pal.valueFor(i);
                        boolean seen = false;
                        for (Holder<Biome> have : biomes) {
                            if (have == b) { seen = true; break; }
                        }
                        if (!seen) biomes.add(b);
                    }
                }
            }
        }
        // Holds each distinct biome holder once, in first-seen order.
        this.ga2$zoomBiomes = biomes.toArray(new Holder[0]);
        return this.ga2$zoomBiomes;
    }

    @Override public RegionChunks ga2$chunks() {
        return this.ga2$chunks;
    }

    @Override
    public boolean ga2$inWriteRadius(int chunkX, int chunkZ) {
        // Square (Chebyshev) check on chunk coordinates: center 5 with radius 1 accepts chunks 4
        // through 6 on each axis.
        return Math.abs(this.ga2$centerX - chunkX) <= this.ga2$writeRadius
                && Math.abs(this.ga2$centerZ - chunkZ) <= this.ga2$writeRadius;
    }

    @Override
    public boolean ga2$ensureCanWrite(BlockPos pos) {
        // The right shift floors toward negative infinity, so block x -1 maps to chunk -1, not 0.
        if (ga2$inWriteRadius(pos.getX() >> 4, pos.getZ() >> 4)) {
            if (!this.ga2$upgrading) return true;
            int y = pos.getY();
            // An upgrading chunk limits in-radius writes to [upgradeMinY, upgradeMaxY).
            return y >= this.ga2$upgradeMinY && y < this.ga2$upgradeMaxY;
        }
        // Positions outside the cached radius fall back to vanilla ensureCanWrite.
        return ensureCanWrite(pos);
    }

    @Override public boolean ga2$upgrading() { return this.ga2$upgrading; }
    @Override public int ga2$upgradeMinY() { return this.ga2$upgradeMinY; }
    @Override public int ga2$upgradeMaxY() { return this.ga2$upgradeMaxY; }
    @Override public int ga2$minY() { return this.ga2$minY; }
    @Override public int ga2$maxY() { return this.ga2$maxY; }

    @Override
    public void ga2$onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        // PoiStates.skip decides when the POI update can be left out
        if (!PoiStates.skip(this.level, oldState, newState)) {
            this.level.updatePOIOnBlockStateChange(pos, oldState, newState);
        }
    }

}
