/*
 * Repacks a paletted container's data into a fresh palette holding only the values its storage
 * actually references, then bit-packs the ids at the width the strategy picks for that palette
 * size. `packRaw` chooses one of three paths. Zero-bit storage becomes a one-entry palette. Local
 * palettes of at most 8 bits in `SimpleBitStorage` are read straight from the raw longs by
 * `packLocal`, which then calls `cleanCopy` or `repack`. Everything else is unpacked into an int
 * buffer, remapped in place by table or by value, and then packed by `packValues`. The scratch
 * arrays are per thread and are reused across calls.
 */
package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

/**
 * Repacks a {@link PalettedContainer.Data} into a minimal local palette holding
 * only the referenced entries, at the bit width the strategy picks for that
 * palette size. The source storage is neither locked nor mutated.
 */
public final class FastPack {
    private FastPack() {
    }

    /** Property flag {@code generatoraccelerator2.fastPack}; enabled unless set to "false". */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fastPack"));

    /**
     * All three gates must pass: the system property, the runtime storage config, and the hook
     * allowance for "storage.pack".
     */
    public static boolean enabled() {
        return ENABLED && StorageConfig.fastPack() && HookTargets.allowed("storage.pack");
    }

    /** Cumulative containers repacked by this lane. */
    public static final LongAdder PACKED = new LongAdder();

    /** Largest bit width that uses the local (palette-indexed) fast path. */
    private static final int MAX_LOCAL_BITS = 8;

    /** Per-thread buffer for unpacked ids, and per-thread old-to-new id remap table. */
    private static final ThreadLocal<int[]> IDS = ThreadLocal.withInitial(() -> new int[4096]);
    /**
     * With `MAX_LOCAL_BITS` at 8 the remap table has 256 slots, so any local id at the fast-path
     * widths indexes it directly. `IDS` only serves entry counts up to 4096; `packRaw` allocates a
     * larger array per call.
     */
    private static final ThreadLocal<int[]> REMAP = ThreadLocal.withInitial(() -> new int[1 << MAX_LOCAL_BITS]);

    /**
     * The repacked container parts, before wrapping into a
     * {@link PalettedContainerRO.PackedData}: a fresh entries list and the packed
     * longs ({@code null} at bits 0).
     */
    public record Raw<T>(List<T> entries, @Nullable long[] data, int bits) {
        /**
         * A null data array becomes an empty Optional, which matches the zero-bit case where no
         * longs are stored. The entries list is passed through as it is.
         */
        public PalettedContainerRO.PackedData<T> packedData() {
            return new PalettedContainerRO.PackedData<>(
                    this.entries, this.data == null ? Optional.empty() : Optional.of(Arrays.stream(this.data)), this.bits);
        }
    }

    @Nullable
    public static <T> PalettedContainerRO.PackedData<T> pack(
            PalettedContainer.Data<T> data, Strategy<T> strategy) {
        // A null from `packRaw` passes through unchanged.
        Raw<T> raw = packRaw(data, strategy);
        return raw == null ? null : raw.packedData();
    }

    /**
     * Returns {@code null} when the storage size does not match the strategy or a
     * referenced palette id has no value.
     */
    @Nullable
    public static <T> Raw<T> packRaw(
            PalettedContainer.Data<T> data, Strategy<T> strategy) {
        int expectedSize = strategy.entryCount();
        BitStorage storage = data.storage();
        // A size mismatch means the storage cannot be re-described with this strategy, so no
        // repack is attempted.
        if (storage.getSize() != expectedSize) {
            return null;
        }
        Palette<T> palette = data.palette();
        List<T> entries = new ArrayList<>();
        if (storage instanceof ZeroBitStorage) {
            // Every entry is palette id 0: a one-entry palette.
            T value = palette.valueFor(0);
            if (value == null) {
                return null;
            }
            entries.add(value);
            int newBits = strategy.getConfigurationForPaletteSize(1).bitsInStorage();
            PACKED.increment();
            // The long array stays all zero, so every entry reads as new id 0. For example, 4096
            // entries at 4 bits pack 16 per long, giving (4096 + 15) / 16 = 256 longs.
            return new Raw<>(entries, newBits == 0 ? null : new long[(expectedSize + 64 / newBits - 1) / (64 / newBits)], newBits);
        }
        int withinSize = storage.getBits();
        // Only this combination lets `packLocal` walk the backing longs without unpacking them. A
        // local palette in another `BitStorage` falls through to `remapUnpacked` below.
        if (!(palette instanceof GlobalPalette) && withinSize <= MAX_LOCAL_BITS && storage instanceof SimpleBitStorage simple) {
            return packLocal(simple.getRaw(), withinSize, expectedSize, palette, strategy);
        }
        int[] inputIds = expectedSize <= 4096 ? IDS.get() : new int[expectedSize];
        if (!(palette instanceof GlobalPalette) && withinSize <= MAX_LOCAL_BITS) {
            storage.unpack(inputIds);
            // `remapUnpacked` rewrites `inputIds` in place to new ids, so `packValues` below packs
            // the remapped values.
            if (!remapUnpacked(inputIds, expectedSize, withinSize, palette, entries)) {
                return null;
            }
        } else {
            // Global palettes and wide ids are deduplicated by value.
            storage.unpack(inputIds);
            if (!remapByValue(inputIds, expectedSize, palette, entries)) {
                return null;
            }
        }
        // The width comes from the number of distinct referenced values, not from the source
        // palette's size.
        int newBits = strategy.getConfigurationForPaletteSize(entries.size()).bitsInStorage();
        PACKED.increment();
        return new Raw<>(entries, newBits == 0 ? null : packValues(inputIds, expectedSize, newBits), newBits);
    }

    @Nullable
    private static <T> Raw<T> packLocal(
            long[] raw, int withinSize, int expectedSize, Palette<T> palette, Strategy<T> strategy) {
        int[] remap = REMAP.get();
        // Only the first 2^withinSize slots are reset. The walk below reads ids no wider than
        // that, so it touches no other slots.
        Arrays.fill(remap, 0, 1 << withinSize, -1);
        List<T> entries = new ArrayList<>(
                Math.max(1, Math.min(palette.getSize(), 1 << withinSize)));
        // Each long holds `64 / bits` whole entries, and any leftover high bits are padding. At 5
        // bits that is 12 entries using 60 bits, with 4 padding bits.
        int entriesPerLong = 64 / withinSize;
        long idMask = (1L << withinSize) - 1L;
        boolean identity = true;
        int lastOld = -1;
        int index = 0;
        // The loop stops at the end of `raw` or after `expectedSize` entries. If `raw` runs out
        // first, `index` falls short and the check after the loop rejects the input.
        for (int longIndex = 0; longIndex < raw.length && index < expectedSize; longIndex++) {
            long word = raw[longIndex];
            for (int end = Math.min(expectedSize, index + entriesPerLong); index < end; index++) {
                int old = (int) (word & idMask);
                word >>>= withinSize;
                // Runs of the same id skip the table lookup. Only the first id of each run is
                // resolved.
                if (old == lastOld) {
                    continue;
                }
                lastOld = old;
                if (remap[old] < 0) {
                    T value = palette.valueFor(old);
                    if (value == null) {
                        return null;
                    }
                    // New ids are handed out in order of first appearance. `identity` stays true
                    // only if every referenced id keeps its own number, as when ids first appear
                    // as 0, 1, 2, and so on.
                    remap[old] = entries.size();
                    identity &= remap[old] == old;
                    entries.add(value);
                }
            }
        }
        if (index != expectedSize) {
            return null;
        }
        int newBits = strategy.getConfigurationForPaletteSize(entries.size()).bitsInStorage();
        PACKED.increment();
        if (newBits == 0) {
            return new Raw<>(entries, null, 0);
        }
        // When no id changes and the width is the same, the old longs already hold the right
        // values, so only their padding needs clearing. Otherwise every entry is rewritten through
        // the remap table.
        long[] data = identity && newBits == withinSize
                ? cleanCopy(raw, withinSize, expectedSize)
                : repack(raw, withinSize, expectedSize, remap, newBits);
        return new Raw<>(entries, data, newBits);
    }

    // Copies the storage longs unchanged, clearing the padding bits above the
    // used entries in every long and the unused tail of the final long.
    static long[] cleanCopy(long[] raw, int bits, int entryCount) {
        // For example, bits 5 and 4096 entries give 12 per long and 342 longs. Every long is
        // masked to its low 60 bits. The last long holds 4096 − 341 × 12 = 4 entries, so it is
        // masked to its low 20 bits.
        int perLong = 64 / bits;
        int longCount = (entryCount + perLong - 1) / perLong;
        long[] copy = Arrays.copyOf(raw, longCount);
        int usedBits = perLong * bits;
        if (usedBits < 64) {
            long used = (1L << usedBits) - 1L;
            for (int i = 0; i < longCount; i++) {
                copy[i] &= used;
            }
        }
        int finalCount = entryCount - (longCount - 1) * perLong;
        if (finalCount < perLong) {
            copy[longCount - 1] &= (1L << (finalCount * bits)) - 1L;
        }
        return copy;
    }

    // Rewrites every entry through the remap table at the new bit width.
    static long[] repack(long[] raw, int bits, int entryCount, int[] remap, int newBits) {
        int perLong = 64 / bits;
        int newPerLong = 64 / newBits;
        long[] data = new long[(entryCount + newPerLong - 1) / newPerLong];
        // At 4 or 8 bits an entry count that is a multiple of the per-long count leaves no padding
        // and no partial last long. Every byte is then whole entries, so the byte-table path
        // applies.
        if (bits == newBits && (bits == 4 || bits == 8) && entryCount % perLong == 0) {
            return repackBytes(raw, bits, entryCount / perLong, remap, data);
        }
        long idMask = (1L << bits) - 1L;
        int packedLongIndex = 0;
        int filled = 0;
        int packedBitIndex = 0;
        long word = 0L;
        for (int index = 0, longIndex = 0; index < entryCount; longIndex++) {
            long value = raw[longIndex];
            for (int end = Math.min(entryCount, index + perLong); index < end; index++) {
                long oldIndex = value & idMask;
                value >>>= bits;
                // Each id read here was read by `packLocal` over the same entries and given a
                // table slot, so the lookup never returns -1.
                word |= (long) remap[(int) oldIndex] << packedBitIndex;
                packedBitIndex += newBits;
                // When a new long is full it is stored, and the output cursor restarts at bit 0 of
                // the next long.
                if (++filled == newPerLong) {
                    data[packedLongIndex++] = word;
                    word = 0L;
                    packedBitIndex = 0;
                    filled = 0;
                }
            }
        }
        // The last partial long is flushed here, with its unused high bits left zero.
        if (filled > 0) {
            data[packedLongIndex] = word;
        }
        return data;
    }

    private static final ThreadLocal<long[]> BYTE_TABLE = ThreadLocal.withInitial(() -> new long[256]);

    // Byte-wise remap for 4- and 8-bit storage via a 256-entry lookup table.
    private static long[] repackBytes(long[] raw, int bits, int longCount, int[] remap, long[] data) {
        // The table is rebuilt on each call from the current remap. At 4 bits each byte holds two
        // ids, low nibble first, and both are translated. At 8 bits a byte is one id.
        long[] table = BYTE_TABLE.get();
        if (bits == 4) {
            for (int pair = 0; pair < 256; pair++) {
                table[pair] = remap[pair & 0xf] & 0xf | (long) (remap[pair >>> 4] & 0xf) << 4;
            }
        } else {
            for (int value = 0; value < 256; value++) {
                table[value] = remap[value] & 0xff;
            }
        }
        for (int i = 0; i < longCount; i++) {
            long value = raw[i];
            // Each of the eight bytes is translated on its own and shifted back to its place. The
            // table holds longs, so shifts up to 56 do not overflow an int.
            data[i] = table[(int) value & 0xff]
                    | table[(int) (value >>> 8) & 0xff] << 8
                    | table[(int) (value >>> 16) & 0xff] << 16
                    | table[(int) (value >>> 24) & 0xff] << 24
                    | table[(int) (value >>> 32) & 0xff] << 32
                    | table[(int) (value >>> 40) & 0xff] << 40
                    | table[(int) (value >>> 48) & 0xff] << 48
                    | table[(int) (value >>> 56) & 0xff] << 56;
        }
        return data;
    }

    // Remaps local palette ids through an integer table rather than a hash map.
    private static <T> boolean remapUnpacked(int[] ids, int entryCount, int bits, Palette<T> palette,
            List<T> entries) {
        int[] remap = REMAP.get();
        Arrays.fill(remap, 0, 1 << bits, -1);
        int lastOld = -1;
        int lastNew = -1;
        for (int index = 0; index < entryCount; index++) {
            int old = ids[index];
            if (old != lastOld) {
                lastOld = old;
                // Ids outside the 256-slot table would overrun it, so they fail the remap instead.
                if (old < 0 || old >= remap.length) {
                    return false;
                }
                lastNew = remap[old];
                if (lastNew < 0) {
                    T value = palette.valueFor(old);
                    if (value == null) {
                        return false;
                    }
                    // As in `packLocal`, new ids follow first-appearance order.
                    lastNew = entries.size();
                    remap[old] = lastNew;
                    entries.add(value);
                }
            }
            ids[index] = lastNew;
        }
        return true;
    }

    private static <T> boolean remapByValue(int[] ids, int entryCount, Palette<T> palette, List<T> entries) {
        // The map compares by reference, so palette ids that resolve to the same object merge into
        // one entry. -1 marks a value not yet seen.
        Reference2IntOpenHashMap<T> map = new Reference2IntOpenHashMap<>();
        map.defaultReturnValue(-1);
        // `MIN_VALUE` starts the run cache empty, so the first id is looked up.
        int lastOld = Integer.MIN_VALUE;
        int lastNew = -1;
        for (int index = 0; index < entryCount; index++) {
            int old = ids[index];
            if (old != lastOld) {
                lastOld = old;
                T value = palette.valueFor(old);
                if (value == null) {
                    return false;
                }
                lastNew = map.getInt(value);
                if (lastNew < 0) {
                    lastNew = entries.size();
                    map.put(value, lastNew);
                    entries.add(value);
                }
            }
            ids[index] = lastNew;
        }
        return true;
    }

    // Packs values in SimpleBitStorage's layout: the lowest index in the lowest
    // bits of each long, no entry spanning two longs.
    static long[] packValues(int[] values, int entryCount, int bits) {
        int perLong = 64 / bits;
        long idMask = (1L << bits) - 1L;
        long[] data = new long[(entryCount + perLong - 1) / perLong];
        int longIndex = 0;
        int index = 0;
        // Each full long is built from its highest index down, shifting left, so the lowest index
        // ends up in the lowest bits. At 4 bits, `values[0]` lands in bits 0–3 and `values[15]` in
        // bits 60–63.
        while (index <= entryCount - perLong) {
            long word = 0L;
            for (int shift = perLong - 1; shift >= 0; shift--) {
                word <<= bits;
                word |= values[index + shift] & idMask;
            }
            data[longIndex++] = word;
            index += perLong;
        }
        // Leftover entries fill the low bits of one last long, and its high bits stay zero.
        int tail = entryCount - index;
        if (tail > 0) {
            long word = 0L;
            for (int shift = tail - 1; shift >= 0; shift--) {
                word <<= bits;
                word |= values[index + shift] & idMask;
            }
            data[longIndex] = word;
        }
        return data;
    }
}
