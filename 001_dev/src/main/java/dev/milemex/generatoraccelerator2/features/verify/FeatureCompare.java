/*
 * Diffs two proto chunks and returns one readable line per mismatch, checking blocks and section
 * counters, then carving mask, heightmaps, post-processing lists, block entities and both tick
 * lists in that order. Only the block scan honours the limit, so the later checks can push the
 * list past it. Section counters are private, so counters reads them by reflection under names
 * resolved through Names. Tick lists are printed through describe, which caps each printout.
 */
package dev.milemex.generatoraccelerator2.features.verify;

import dev.milemex.generatoraccelerator2.platform.Names;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

/**
 * Field-by-field comparison of two {@link ProtoChunk}s: block states, section counters, carving
 * mask, primed heightmaps, post-processing lists, block entities and the two tick lists.
 *
 * <pre>{@code
 *   List<String> diffs = FeatureCompare.compare(oracle, produced, limit);
 * }</pre>
 *
 * <p>Heightmap data is compared raw (the packed {@code long[]}) rather than via {@code getHeight}.
 */
public final class FeatureCompare {

    private FeatureCompare() {}

    /**
     * Compares {@code expected} against {@code actual} and returns human-readable descriptions
     * of the differences found (the section scan stops once {@code limit} entries are collected).
     * An empty list means no difference was found.
     */
    public static List<String> compare(ProtoChunk expected, ProtoChunk actual, int limit) {
        List<String> out = new ArrayList<>();
        String where = "chunk " + expected.getPos();

        int minY = expected.getMinY();
        // Sections are counted from expected only, and actual is indexed the same way, so both
        // chunks need the same section layout.
        for (int si = 0; si < expected.getSections().length && out.size() < limit; si++) {
            LevelChunkSection ea = expected.getSection(si);
            LevelChunkSection pr = actual.getSection(si);
            // Sections that are air-only in both chunks skip the block scan and the counter check.
            if (ea.hasOnlyAir() && pr.hasOnlyAir()) continue;
            PalettedContainer<BlockState> ec = ea.getStates();
            PalettedContainer<BlockState> pc = pr.getStates();
            // The limit is rechecked in the y and z loops because the break below only leaves the
            // x loop. With limit 1, the first mismatch breaks x, then the z, y and section loops
            // all stop.
            for (int y = 0; y < 16 && out.size() < limit; y++) {
                for (int z = 0; z < 16 && out.size() < limit; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState es = ec.get(x, y, z);
                        BlockState ps = pc.get(x, y, z);
                        // Block states are shared canonical instances, so reference inequality is
                        // enough to spot a different state.
                        if (es != ps) {
                            // World Y is minY + si * 16 + y. For example, minY -64, section 2 and
                            // local y 5 give -64 + 32 + 5 = -27.
                            out.add(where + " block " + (expected.getPos().getMinBlockX() + x) + ","
                                    + (minY + si * 16 + y) + "," + (expected.getPos().getMinBlockZ() + z)
                                    + ": expected " + es + " got " + ps);
                            if (out.size() >= limit) break;
                        }
                    }
                }
            }
            // If the cheap flags disagree, a bare message is added. The reflective counter read
            // runs only when they agree.
            if (ea.hasOnlyAir() != pr.hasOnlyAir()
                    || ea.isRandomlyTickingBlocks() != pr.isRandomlyTickingBlocks()
                    || ea.isRandomlyTickingFluids() != pr.isRandomlyTickingFluids()) {
                out.add(where + " section " + si + " counters differ");
            } else {
                String ec0 = counters(ea);
                String pc0 = counters(pr);
                // counters returns an empty string when reflection fails, so two failed reads
                // compare equal and report nothing.
                if (!ec0.equals(pc0)) {
                    out.add(where + " section " + si + " counters differ: expected " + ec0 + " got " + pc0);
                }
            }
        }

        CarvingMask em = expected.getCarvingMask();
        CarvingMask pm = actual.getCarvingMask();
        // A mask present on only one side is reported. Otherwise both masks are compared through
        // their array forms.
        if ((em == null) != (pm == null)) {
            out.add(where + " carving mask present: expected " + (em != null) + " got " + (pm != null));
        } else if (em != null && !Arrays.equals(em.toArray(), pm.toArray())) {
            out.add(where + " carving mask differs");
        }

        for (Heightmap.Types t : Heightmap.Types.values()) {
            boolean ep = expected.hasPrimedHeightmap(t);
            boolean pp = actual.hasPrimedHeightmap(t);
            if (ep != pp) {
                out.add(where + " heightmap " + t + " present: expected " + ep + " got " + pp);
            } else if (ep) {
                long[] ed = expected.getOrCreateHeightmapUnprimed(t).getRawData();
                long[] pd = actual.getOrCreateHeightmapUnprimed(t).getRawData();
                if (!Arrays.equals(ed, pd)) {
                    out.add(where + " heightmap " + t + " data differs");
                }
            }
        }

        ShortList[] epp = expected.getPostProcessing();
        ShortList[] ppp = actual.getPostProcessing();
        // The actual array is indexed with the expected length. A null list and an empty list
        // count as equal, and only non-empty lists are compared by content.
        for (int i = 0; i < epp.length; i++) {
            ShortList e = epp[i];
            ShortList p = ppp[i];
            boolean ee = e == null || e.isEmpty();
            boolean pe = p == null || p.isEmpty();
            if (ee != pe || (!ee && !e.equals(p))) {
                out.add(where + " post-processing list " + i + " differs: expected " + e + " got " + p);
            }
        }

        Map<BlockPos, CompoundTag> en = expected.getBlockEntityNbts();
        Map<BlockPos, CompoundTag> pn = actual.getBlockEntityNbts();
        if (!en.equals(pn)) out.add(where + " block entity NBT differs: expected " + en + " got " + pn);
        // Live block entities are compared only by their position sets, not by their contents.
        if (!expected.getBlockEntities().keySet().equals(actual.getBlockEntities().keySet())) {
            out.add(where + " block entities differ: expected " + expected.getBlockEntities().keySet()
                    + " got " + actual.getBlockEntities().keySet());
        }

        // Both tick containers are cast to ProtoChunkTicks, so any other implementation throws
        // ClassCastException here.
        compareTicks(where + " block ticks", (ProtoChunkTicks<?>) expected.getBlockTicks(),
                (ProtoChunkTicks<?>) actual.getBlockTicks(), out);
        compareTicks(where + " fluid ticks", (ProtoChunkTicks<?>) expected.getFluidTicks(),
                (ProtoChunkTicks<?>) actual.getFluidTicks(), out);
        // The result may hold more than limit entries because every check after the block scan
        // appends unconditionally.
        return out;
    }

    // The section's private short counters, read reflectively under their runtime names.
    private static final String[] COUNTER_FIELDS = {
        "nonEmptyBlockCount", "tickingBlockCount", "fluidCount", "tickingFluidCount"
    };

    /**
     * Builds "name=value" pairs for the four counters. Any reflective or runtime failure discards
     * them all and yields an empty string.
     */
    private static String counters(LevelChunkSection s) {
        StringBuilder sb = new StringBuilder();
        for (String name : COUNTER_FIELDS) {
            try {
                // Each field name is first mapped to its runtime name, because the field is looked
                // up by the name it has at runtime.
                Field f = LevelChunkSection.class.getDeclaredField(
                        Names.runtimeField("net/minecraft/world/level/chunk/LevelChunkSection", name));
                f.setAccessible(true);
                sb.append(name).append('=').append(f.getShort(s)).append(' ');
            } catch (ReflectiveOperationException | RuntimeException e) {
                return "";
            }
        }
        return sb.toString().trim();
    }

    /** Compares two tick lists in order. */
    private static void compareTicks(String label, ProtoChunkTicks<?> e, ProtoChunkTicks<?> p, List<String> out) {
        // List equality depends on order, so the same ticks in a different order still count as a
        // difference.
        List<? extends SavedTick<?>> ea = e.scheduledTicks();
        List<? extends SavedTick<?>> pa = p.scheduledTicks();
        if (!ea.equals(pa)) {
            out.add(label + " differ: expected " + describe(ea) + " got " + describe(pa));
        }
    }

    private static String describe(List<? extends SavedTick<?>> ticks) {
        StringBuilder sb = new StringBuilder("[");
        int n = 0;
        for (SavedTick<?> t : ticks) {
            if (n++ > 0) sb.append(", ");
            // n is incremented before this check, so twelve ticks are printed. With 20 ticks, the
            // output ends "..., ... 20 total".
            if (n > 12) { sb.append("... ").append(ticks.size()).append(" total"); break; }
            Object type = t.type();
            // Blocks and fluids print as their registry keys, and any other type falls back to
            // String.valueOf.
            String name = type instanceof Block b ? BuiltInRegistries.BLOCK.getKey(b).toString()
                    : type instanceof Fluid fl ? BuiltInRegistries.FLUID.getKey(fl).toString()
                    : String.valueOf(type);
            // Each tick is written as name@x, y, z/delay/priority.
            sb.append(name).append('@').append(t.pos().toShortString())
              .append('/').append(t.delay()).append('/').append(t.priority());
        }
        return sb.append(']').toString();
    }
}
