package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.chunkio.SectionCounts;
import dev.milemex.generatoraccelerator2.chunkio.SectionWriter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;
import dev.milemex.generatoraccelerator2.dfc.runtime.FillHeights;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceBatches;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceSpec;
import dev.milemex.generatoraccelerator2.mixin.dfc.PalettedContainerInvoker;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Writes GPU-produced worldgen results (noise fill, surface, biomes) into a
 * {@link ChunkAccess}.
 */
public final class Apply {
    private Apply() {}

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final HookTargets.Hook SECTION_WRITES = HookTargets.hook("noise.sectionWrites");

    /** Whether {@code chunk} is exactly the layout this pipeline's GPU output was generated for. */
    public static boolean fits(GpuWorldgen wg, ChunkAccess chunk) {
        LevelHeightAccessor h = chunk.getHeightAccessorForGeneration();
        int lo = Math.max(wg.minY, h.getMinY());
        // The GPU range must lie wholly inside the generation height, and the chunk's own bounds
        // must match it.
        int hi = Math.min(wg.minY + wg.height, h.getMaxY() + 1);
        return lo == wg.minY && hi == wg.minY + wg.height
                && chunk.getMinY() == h.getMinY() && chunk.getHeight() == h.getHeight()
                && Math.floorMod(wg.minY - chunk.getMinY(), 16) == 0;
    }

    /** Section index of {@code wg.minY} within the chunk. */
    static int base(GpuWorldgen wg, ChunkAccess chunk) {
        // Valid only after fits(): the offset is then a whole number of sections, so the shift is
        // exact; e.g. (0 - -64) >> 4 = 4.
        return (wg.minY - chunk.getMinY()) >> 4;
    }

    /**
     * Writes a noise fill straight into the chunk's sections and sets the
     * ocean-floor and world-surface heightmaps from the GPU tops. Returns
     * false without writing when section writes are disabled, the chunk
     * doesn't fit, there are too few sections, any section already holds
     * non-air, or either heightmap has already been set. Throws when a built
     * section palette doesn't match the GPU's layout.
     */
    public static boolean noise(GpuWorldgen wg, ChunkAccess chunk, GpuWorldgen.NoiseResult r) {
        if (!SectionWriter.ENABLED || !SECTION_WRITES.allowed()
                || !FillHeights.ENABLED || !fits(wg, chunk)) return false;
        LevelChunkSection[] secs = chunk.getSections();
        int nsec = wg.height / 16;
        int base = base(wg, chunk);
        // Sections below or above the GPU range are never written, but they still count as chunk
        // sections.
        if (secs.length < base + nsec) return false;
        // Every section, not just the GPU range, must be empty, since the counts below are added
        // to what is there.
        for (LevelChunkSection section : secs) {
            if (section.getStates().data.palette().maybeHas(s -> s != AIR)) return false;
        }
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        // Heightmaps are only written when nothing has set them yet.
        if (!unset(ocean) || !unset(surface)) return false;
        BlockState[] states = wg.states;
        int[] meta = r.meta();
        // All sections are locked before any container data is swapped and unlocked in finally,
        // even if a layout check throws.
        for (LevelChunkSection section : secs) section.acquire();
        try {
            for (int sec = 0; sec < nsec; sec++) {
                // Each section's metadata is 32 ints: palette size in the low byte of slot 0,
                // palette state indices in 1..15, block counts by state index in 16..31.
                int m = sec * 32;
                int psize = meta[m] & 0xff;
                if (psize == 0) continue; // all air, already verified
                if (psize > 16) throw new IllegalStateException("GPU section palette of " + psize + " entries");
                PalettedContainer<BlockState> container = secs[base + sec].getStates();
                PalettedContainer.Data<BlockState> data = ((PalettedContainerInvoker) (Object) container)
                        .ga2$createOrReuseData(null, Mth.ceillog2(psize));
                Palette<BlockState> palette = data.palette();
                // Air is registered first so it takes id 0, matching the GPU's encoding of air.
                palette.idFor(AIR, container); // id 0, as emitted
                for (int a = 1; a < psize; a++) palette.idFor(states[meta[m + a]], container);
                // The GPU storage is copied verbatim, so the palette must hold
                // exactly psize entries in 4-bit, 256-long storage.
                if (palette.getSize() != psize
                        || !(data.storage() instanceof SimpleBitStorage)
                        || data.storage().getBits() != 4
                        || data.storage().getRaw().length != 256) {
                    throw new IllegalStateException("unexpected section layout: palette "
                            + palette.getSize() + " of " + psize + ", bits " + data.storage().getBits());
                }
                // 4096 entries at 4 bits in 64-bit words is 256 longs, so the whole section copies
                // at once.
                System.arraycopy(r.storage()[sec], 0, data.storage().getRaw(), 0, 256);
                container.data = data;
                SectionCounts counts = new SectionCounts();
                // State ids 1 to 15 are counted; id 0 is air.
                for (int id = 1; id < 16; id++) {
                    int c = meta[m + 16 + id];
                    if (c != 0) counts.add(states[id], c);
                }
                // Counts are added to the section's existing totals rather than replacing them.
                counts.addTo(secs[base + sec]);
            }
        } finally {
            for (LevelChunkSection section : secs) section.release();
        }
        // Postprocessing marks from the GPU's per-section bitmaps.
        marks(wg, chunk, r.marks());
        // Heightmap tops; Integer.MIN_VALUE marks a column without a top.
        FillHeights.Ga2Heightmap o = (FillHeights.Ga2Heightmap) ocean;
        FillHeights.Ga2Heightmap s = (FillHeights.Ga2Heightmap) surface;
        int[] tops = r.tops();
        for (int col = 0; col < 256; col++) {
            int top = tops[col * 2];
            int floor = tops[col * 2 + 1];
            // The heightmap stores one above the top block; x is col & 15 and z is col >> 4.
            if (top != Integer.MIN_VALUE) s.ga2$setHeight(col & 15, col >> 4, top + 1);
            if (floor != Integer.MIN_VALUE) o.ga2$setHeight(col & 15, col >> 4, floor + 1);
        }
        return true;
    }

    /**
     * Writes a surface stage from the GPU: palettes and packed storage are
     * copied into a new {@code data} per section and swapped in, postprocessing
     * marks are registered and the heightmaps are set. Returns false before any
     * section is swapped when the GPU output doesn't match the chunk's layout.
     */
    public static boolean surface(GpuWorldgen wg, ChunkAccess chunk, SurfaceBatches.Result r) {
        if (!fits(wg, chunk)) return false;
        SurfaceSpec spec = wg.surfaceSpec;
        LevelChunkSection[] secs = chunk.getSections();
        int nsec = wg.height / 16;
        int base = base(wg, chunk);
        // The GPU result is written wholesale starting at section 0.
        if (secs.length < nsec || base != 0) return false;
        for (int sec = nsec; sec < secs.length; sec++) {
            // Anything above the GPU range would be left untouched and leave the counts and
            // heightmaps wrong.
            if (!secs[sec].hasOnlyAir()) return false; // blocks above the GPU range
        }
        Heightmap world = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        // Build every replacement data first so a failure can't leave the
        // chunk half-swapped.
        @SuppressWarnings("unchecked")
        PalettedContainer.Data<BlockState>[] built = new PalettedContainer.Data[nsec];
        for (int sec = 0; sec < nsec; sec++) {
            int[] pal = r.palettes()[sec];
            if (pal == null) continue; // nothing to write for this section
            PalettedContainer<BlockState> container = secs[sec].getStates();
            PalettedContainer.Data<BlockState> data = ((PalettedContainerInvoker) (Object) container)
                    .ga2$createOrReuseData(null, r.bits()[sec]);
            Palette<BlockState> palette = data.palette();
            for (int id : pal) palette.idFor(spec.states.get(id), container);
            if (palette.getSize() != pal.length
                    || !(data.storage() instanceof SimpleBitStorage)
                    || data.storage().getBits() != r.bits()[sec]
                    || data.storage().getRaw().length != r.storage()[sec].length) {
                return false; // layout mismatch: bail before any swap
            }
            // The copy fills the new data only; the container is not touched until the swap loop.
            System.arraycopy(r.storage()[sec], 0, data.storage().getRaw(), 0, r.storage()[sec].length);
            built[sec] = data;
        }
        for (LevelChunkSection s : secs) s.acquire();
        try {
            for (int sec = 0; sec < nsec; sec++) {
                if (built[sec] == null) continue;
                secs[sec].getStates().data = built[sec];
                SectionCounts counts = new SectionCounts();
                int[] pal = r.palettes()[sec];
                int[] cnt = r.counts()[sec];
                for (int p = 0; p < pal.length; p++) {
                    if (cnt[p] != 0) counts.add(spec.states.get(pal[p]), cnt[p]);
                }
                // Counts replace the section's totals here, since the whole section was rewritten.
                counts.setOn(secs[sec]);
            }
        } finally {
            for (LevelChunkSection s : secs) s.release();
        }
        // Postprocessing marks from the GPU's per-section bitmaps.
        ChunkPos cp = chunk.getPos();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int sec = 0; sec < nsec; sec++) {
            long[] marks = r.marks()[sec];
            if (marks == null) continue;
            int y0 = wg.minY + sec * 16;
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    for (int y = 15; y >= 0; y--) {
                        // The bit index follows the section layout y*256 + z*16 + x, 64 bits per
                        // long.
                        int idx = y << 8 | lz << 4 | lx;
                        if ((marks[idx >> 6] >>> (idx & 63) & 1L) != 0L) {
                            chunk.markPosForPostprocessing(p.set(cp.getMinBlockX() + lx, y0 + y, cp.getMinBlockZ() + lz));
                        }
                    }
                }
            }
        }
        // Heightmap tops, set per column.
        FillHeights.Ga2Heightmap w = (FillHeights.Ga2Heightmap) world;
        FillHeights.Ga2Heightmap o = (FillHeights.Ga2Heightmap) ocean;
        int[] h = r.heights();
        for (int col = 0; col < 256; col++) {
            // Unlike noise(), here x is col >> 4 and z is col & 15, and the heights are stored as
            // given, with no +1.
            w.ga2$setHeight(col >> 4, col & 15, h[col * 2]);
            o.ga2$setHeight(col >> 4, col & 15, h[col * 2 + 1]);
        }
        return true;
    }

    private static void marks(GpuWorldgen wg, ChunkAccess chunk, long[][] sections) {
        ChunkPos cp = chunk.getPos();
        int cw = wg.cellWidth;
        // A section holds per cells per axis; e.g. cellWidth 4 gives 4 cells of 4 blocks.
        int per = 16 / cw;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int sec = 0; sec < wg.height / 16; sec++) {
            long[] marks = sections[sec];
            if (marks == null) continue;
            // mk is never advanced, so every cell indexes the same bitmap by the block's local
            // index.
            int mk = 0, y0 = wg.minY + sec * 16;
            for (int cellX = 0; cellX < per; cellX++) {
                for (int cellZ = 0; cellZ < per; cellZ++) {
                    for (int y = 15; y >= 0; y--) {
                        for (int ix = 0; ix < cw; ix++) {
                            for (int iz = 0; iz < cw; iz++) {
                                int lx = cellX * cw + ix, lz = cellZ * cw + iz;
                                int idx = y << 8 | lz << 4 | lx;
                                if ((marks[mk + (idx >> 6)] >>> (idx & 63) & 1L) != 0) {
                                    chunk.markPosForPostprocessing(p.set(cp.getMinBlockX() + lx, y0 + y,
                                            cp.getMinBlockZ() + lz));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean unset(Heightmap heightmap) {
        // An all-zero raw array is taken to mean no column has been set.
        for (long word : heightmap.getRawData()) {
            if (word != 0L) return false;
        }
        return true;
    }

    /**
     * Fills the chunk's biomes from the GPU's per-quart results. Quarts outside
     * the GPU range and quarts the GPU left unresolved are searched on the CPU,
     * with the shared last-result cache synced around each search; an injector
     * source, when present, gets the final say on every quart.
     */
    public static boolean biomes(GpuWorldgen wg, ChunkAccess chunk, GpuWorldgen.BiomeResult r,
            Supplier<Climate.Sampler> tieSampler) {
        if (!fits(wg, chunk)) return false;
        ChunkPos cp = chunk.getPos();
        int qx0 = cp.x() * 4, qz0 = cp.z() * 4;
        // Biome quarts are 4 blocks, so block values shift right by 2; e.g. minY -64 gives quart
        // -16.
        int qy0 = wg.minY >> 2, qyn = wg.height >> 2;
        int[] quarts = r.quarts();
        boolean taller = chunk.getHeight() != wg.height;
        BiomeSource injector = wg.biomeInjector();
        boolean missingPoints = injector != null && missingTargets(r);
        // A sampler is only fetched when some quart may need a CPU search or sample.
        Climate.Sampler sampler = !taller && (r.complete() || r.ties() <= 0) && !missingPoints ? null : tieSampler.get();
        Climate.RTree.Leaf<Holder<Biome>>[] last = wg.lastResults();
        int[] fallbacks = r.fallbacks();
        BiomeResolver resolver = (x, y, z, s) -> {
            if (y >= qy0 && y < qy0 + qyn) {
                // Quart index layout y*16 + x*4 + z inside the 4x4 column, matching
                // BiomeHand.point.
                int i = (y - qy0) * 16 + (x - qx0) * 4 + (z - qz0);
                int v = quarts[i];
                Climate.TargetPoint point = null;
                Holder<Biome> base;
                if (v >= 0) {
                    Climate.RTree.Leaf<Holder<Biome>> leaf = wg.leaf(v);
                    // The shared per-tree cache is updated so later CPU searches start from the
                    // GPU answer.
                    last[wg.treeOf(v)] = leaf;
                    if (fallbacks != null && wg.deferred(v)) {
                        leaf = wg.leaf(fallbacks[i]);
                        last[wg.treeOf(fallbacks[i])] = leaf;
                    }
                    base = leaf.value;
                    if (injector != null) point = wg.target(r, i);
                } else {
                    // No GPU leaf: search on the CPU, from the GPU target point when there is one.
                    wg.setLastResults(last);
                    long[] t = r.target(i);
                    if (t != null) {
                        point = new Climate.TargetPoint(t[0], t[1], t[2], t[3], t[4], t[5]);
                        base = wg.findBiome(point, x, y, z);
                    } else {
                        base = wg.findBiome(x, y, z, s);
                    }
                    wg.readLastResults(last);
                }
                if (injector == null) return base;
                return LithostitchedGpuBiomes.inject(injector, x, y, z, s, point != null ? point : s.sample(x, y, z),
                        base);
            }
            // Outside the GPU range: plain CPU resolution.
            wg.setLastResults(last);
            Holder<Biome> biome = injector != null ? injector.getNoiseBiome(x, y, z, s) : wg.findBiome(x, y, z, s);
            wg.readLastResults(last);
            return biome;
        };
        chunk.fillBiomesFromNoise(resolver, sampler);
        // The final cache state is published once the fill ends.
        wg.setLastResults(last);
        return true;
    }

    private static boolean missingTargets(GpuWorldgen.BiomeResult r) {
        // Unresolved ties with an incomplete result mean some quarts will need sampling on the
        // CPU.
        if (!r.complete() && r.ties() > 0) return true;
        for (int v : r.targets()) {
            if (v == Integer.MIN_VALUE) return true;
        }
        return false;
    }

    static Holder<Biome> biome(GpuWorldgen wg, int v) {
        // The top bit is masked off, so a flagged value still maps to its leaf.
        return wg.leaf(v & 0x7fffffff).value;
    }
}
