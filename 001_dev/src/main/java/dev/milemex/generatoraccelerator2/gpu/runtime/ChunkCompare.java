/*
 * Finds the first difference between two chunks and returns a text naming it, or null when every
 * check passes. blocks walks the sections in index order: per section the counters, then the block
 * palette's class, size and entries, then the raw storage words; only once every section matches
 * are the two worldgen heightmaps and the post-processing marks checked. biomes walks every quart
 * slot the predicate leaves untied, then compares biome palettes and storage only when no slot is
 * tied. Coordinates in messages come from the first chunk, so both chunks are expected to share
 * position and height.
 */
package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.chunkio.SectionCounts;

import java.util.function.IntPredicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Compares two chunks: block states, the storage they live in, heightmaps, post-processing marks and
 * biomes. Returns a description of the first difference, or null when the chunks match. */
public final class ChunkCompare {

    private ChunkCompare() {
    }

    public static String blocks(ChunkAccess first, ChunkAccess second) {
        LevelChunkSection[] a = first.getSections();
        LevelChunkSection[] b = second.getSections();
        // Sections are paired by index below, so differing counts end the comparison at once.
        if (a.length != b.length) return "section count " + a.length + " vs " + b.length;
        for (int s = 0; s < a.length; s++) {
            // The section counters first; on a mismatch the first differing block is reported with them.
            String countsA = SectionCounts.of(a[s]);
            String countsB = SectionCounts.of(b[s]);
            if (!countsA.equals(countsB)) {
                String why = "counters of section " + s + " (blocks/ticking/fluids/ticking fluids "
                        + countsA + " vs " + countsB + ")";
                // Index i packs a block as x = i & 15, y = i >> 8, z = (i >> 4) & 15; for example
                // i = 291 gives x 3, y 1, z 2, and with minY -64 in section 2 the reported world y
                // is -64 + 32 + 1 = -31.
                for (int i = 0; i < 4096; i++) {
                    BlockState x = a[s].getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                    BlockState y = b[s].getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                    // Block states are compared by identity, as each state is a single shared
                    // instance.
                    if (x != y) return why + ", first at block " + (i & 15) + "," + (first.getMinY() + s * 16 + (i >> 8))
                            + "," + ((i >> 4) & 15) + ": " + x + " vs " + y;
                }
                // The counters differ although every block reads the same; the message says so.
                return why + ", the same blocks";
            }
            // Palette kind, size and order, then the raw storage words behind it.
            PalettedContainer.Data<BlockState> pa = a[s].getStates().data;
            PalettedContainer.Data<BlockState> pb = b[s].getStates().data;
            // Equal counters are not enough: the palette kind and its size must also match before
            // entries are compared by position.
            if (pa.palette().getClass() != pb.palette().getClass()
                    || pa.palette().getSize() != pb.palette().getSize()) {
                return "palette of section " + s + ": " + pa.palette().getSize() + " vs " + pb.palette().getSize() + " entries";
            }
            for (int p = 0; p < pa.palette().getSize(); p++) {
                if (pa.palette().valueFor(p) != pb.palette().valueFor(p))
                    return "palette entry " + p + " of section " + s + ": " + pa.palette().valueFor(p) + " vs "
                            + pb.palette().valueFor(p);
            }
            // Equal palettes with differing words: a block scan names the first differing block,
            // and if all blocks read equal only the section is named.
            if (!java.util.Arrays.equals(pa.storage().getRaw(), pb.storage().getRaw())) {
                for (int i = 0; i < 4096; i++) {
                    BlockState x = a[s].getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                    BlockState y = b[s].getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                    if (x != y) return "block " + (i & 15) + "," + (first.getMinY() + s * 16 + (i >> 8))
                            + "," + ((i >> 4) & 15) + ": " + x + " vs " + y;
                }
                return "storage of section " + s;
            }
        }
        // Heightmaps are compared by presence and by their raw data.
        for (Heightmap.Types type : new Heightmap.Types[]{
                Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG}) {
            // Presence must match first; the raw data is compared only when both chunks have the
            // heightmap primed.
            if (first.hasPrimedHeightmap(type) != second.hasPrimedHeightmap(type))
                return "heightmap presence " + type;
            if (first.hasPrimedHeightmap(type)
                    && !java.util.Arrays.equals(
                    first.getOrCreateHeightmapUnprimed(type).getRawData(),
                    second.getOrCreateHeightmapUnprimed(type).getRawData()))
                return "heightmap " + type;
        }
        // The marks are compared by their text form, so nested entries must match element by
        // element and in order.
        if (!java.util.Arrays.deepToString(first.getPostProcessing())
                .equals(java.util.Arrays.deepToString(second.getPostProcessing())))
            return "post-processing marks";
        return null;
    }

    public static String biomes(ChunkAccess first, ChunkAccess second, IntPredicate tie) {
        // A quart is 4 blocks, so chunk x 3 starts at quart 12; with minY -64 and height 384, qy0
        // is -16 and quartsY is 96.
        int qx0 = first.getPos().x() * 4;
        int qz0 = first.getPos().z() * 4;
        int qy0 = first.getMinY() >> 2;
        int quartsY = first.getHeight() / 4;
        // Whether any quart slot is tied; only without ties are the raw palettes and storage compared.
        boolean anyTie = false;
        // Tie indices use qy * 16 + qx * 4 + qz, 16 slots per quart layer; the scan stops at the
        // first tie.
        for (int i = 0; i < quartsY * 16 && !anyTie; i++) anyTie = tie.test(i);
        for (int qy = 0; qy < quartsY; qy++) {
            for (int qx = 0; qx < 4; qx++) {
                for (int qz = 0; qz < 4; qz++) {
                    // Tied slots are skipped.
                    if (tie.test(qy * 16 + qx * 4 + qz)) continue;
                    // Each section holds 4 quart layers: quart layer 9 is section 2, layer 1
                    // within it.
                    Holder<Biome> a = first.getSections()[qy >> 2].getNoiseBiome(qx, qy & 3, qz);
                    Holder<Biome> b = second.getSections()[qy >> 2].getNoiseBiome(qx, qy & 3, qz);
                    if (a != b) return "biome at quart " + (qx0 + qx) + "," + (qy0 + qy) + "," + (qz0 + qz)
                            + ": " + key(a) + " vs " + key(b);
                }
            }
        }
        if (!anyTie) {
            // Without ties the biome palettes, their order and the storage words must match exactly.
            LevelChunkSection[] a = first.getSections();
            LevelChunkSection[] b = second.getSections();
            for (int s = 0; s < a.length; s++) {
                var pa = ((PalettedContainer<?>) (Object) a[s].getBiomes()).data;
                var pb = ((PalettedContainer<?>) (Object) b[s].getBiomes()).data;
                // Size and storage words are checked before the entries, which are then compared
                // by identity in palette order.
                if (pa.palette().getSize() != pb.palette().getSize()
                        || !java.util.Arrays.equals(pa.storage().getRaw(), pb.storage().getRaw()))
                    return "biome palette or storage of section " + s;
                for (int p = 0; p < pa.palette().getSize(); p++) {
                    if (pa.palette().valueFor(p) != pb.palette().valueFor(p))
                        return "biome palette entry " + p + " of section " + s;
                }
            }
        }
        return null;
    }

    private static String key(Holder<Biome> h) {
        // A holder without a registry key prints as "?".
        return h.unwrapKey().map(k -> k.identifier().toString()).orElse("?");
    }
}
