// Stand-in for Minecraft's PalettedContainer: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

/** Values of a cube (16^3 block states, 4^3 biomes) held as palette ids in a bit storage. */
public class PalettedContainer<T> implements PaletteResize<T>, PalettedContainerRO<T> {
    private final Strategy<T> strategy;
    private final Semaphore lock = new Semaphore(1);
    public volatile Data<T> data;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.strategy = strategy;
        this.data = createOrReuseData(null, 0);
        this.data.palette().idFor(value, this);
    }

    private PalettedContainer(Strategy<T> strategy, Data<T> data) {
        this.strategy = strategy;
        this.data = data;
    }

    /** Marks the start of a write; a second thread writing at the same time is an error. */
    public void acquire() {
        // A second writer gets a plain IllegalStateException in this stub; Minecraft throws a
        // crash-report exception at this point.
        if (!lock.tryAcquire()) throw new IllegalStateException("Accessing PalettedContainer from multiple threads");
    }

    public void release() { lock.release(); }

    /** New data for the given bits: previous is kept when it already has that configuration. */
    private Data<T> createOrReuseData(@Nullable Data<T> previous, int bits) {
        Configuration configuration = strategy.getConfigurationForBitCount(bits);
        if (previous != null && configuration.equals(previous.configuration())) return previous;
        int memoryBits = configuration.bitsInMemory();
        int size = strategy.entryCount();
        BitStorage storage = memoryBits == 0 ? new ZeroBitStorage(size) : new SimpleBitStorage(memoryBits, size);
        return new Data<>(configuration, storage, configuration.createPalette(strategy, List.of()));
    }

    @Override
    public int onResize(int bits, T value) {
        Data<T> old = this.data;
        Data<T> grown = createOrReuseData(old, bits);
        grown.copyFrom(old.palette(), old.storage());
        this.data = grown;
        return grown.palette().idFor(value, PaletteResize.noResizeExpected());
    }

    public T getAndSet(int x, int y, int z, T value) {
        acquire();
        try {
            return getAndSetUnchecked(x, y, z, value);
        } finally {
            release();
        }
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int index = strategy.getIndex(x, y, z);
        int id = data.palette().idFor(value, this);
        int old = data.storage().getAndSet(index, id);
        return data.palette().valueFor(old);
    }

    public void set(int x, int y, int z, T value) {
        acquire();
        try {
            int id = data.palette().idFor(value, this);
            data.storage().set(strategy.getIndex(x, y, z), id);
        } finally {
            release();
        }
    }

    @Override
    public T get(int x, int y, int z) { return get(strategy.getIndex(x, y, z)); }

    protected T get(int index) {
        Data<T> d = this.data;
        return d.palette().valueFor(d.storage().get(index));
    }

    @Override
    public void getAll(Consumer<T> consumer) {
        Data<T> d = this.data;
        int[] ids = new int[d.storage().getSize()];
        d.storage().unpack(ids);
        for (int id : ids) consumer.accept(d.palette().valueFor(id));
    }

    @Override
    public boolean maybeHas(Predicate<T> filter) { return data.palette().maybeHas(filter); }

    /** Builds a container from packed palette entries and ids; an error when they do not fit. */
    public static <T> com.mojang.serialization.DataResult<PalettedContainer<T>> unpack(Strategy<T> strategy, PackedData<T> packed) {
        List<T> entries = packed.paletteEntries();
        int size = strategy.entryCount();
        Configuration configuration = strategy.getConfigurationForPaletteSize(entries.size());
        int bits = configuration.bitsInStorage();
        if (packed.bitsPerEntry() != -1 && packed.bitsPerEntry() != bits) {
            return com.mojang.serialization.DataResult.error(() -> "Invalid bit count, calculated " + bits + ", but container declared " + packed.bitsPerEntry());
        }
        BitStorage storage;
        Palette<T> palette;
        if (configuration.bitsInMemory() == 0) {
            palette = configuration.createPalette(strategy, entries);
            storage = new ZeroBitStorage(size);
        } else {
            Optional<LongStream> stream = packed.storage();
            if (stream.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Missing values for non-zero storage");
            long[] raw = stream.get().toArray();
            try {
                if (configuration.alwaysRepack()) {
                    // Ids are indexes into the entries; re-map them onto the global palette.
                    SimpleBitStorage local = new SimpleBitStorage(bits, size, raw);
                    palette = strategy.globalPalette();
                    int[] ids = new int[size];
                    local.unpack(ids);
                    for (int i = 0; i < size; i++) ids[i] = strategy.globalMap().getId(entries.get(ids[i]));
                    storage = new SimpleBitStorage(configuration.bitsInMemory(), size, ids);
                } else {
                    palette = configuration.createPalette(strategy, entries);
                    storage = new SimpleBitStorage(configuration.bitsInMemory(), size, raw);
                }
            } catch (IllegalArgumentException e) {
                return com.mojang.serialization.DataResult.error(() -> "Failed to read PalettedContainer: " + e.getMessage());
            }
        }
        return com.mojang.serialization.DataResult.success(new PalettedContainer<>(strategy, new Data<>(configuration, storage, palette)));
    }

    /** The used values as a fresh local palette and the ids repacked to its minimal bits. */
    @Override
    public PackedData<T> pack(Strategy<T> strategy) {
        acquire();
        try {
            Data<T> d = this.data;
            int size = d.storage().getSize();
            int[] ids = new int[size];
            d.storage().unpack(ids);
            List<T> entries = new ArrayList<>();
            java.util.Map<Integer, Integer> remap = new java.util.HashMap<>();
            for (int i = 0; i < size; i++) {
                int old = ids[i];
                Integer id = remap.get(old);
                if (id == null) {
                    id = entries.size();
                    remap.put(old, id);
                    entries.add(d.palette().valueFor(old));
                }
                ids[i] = id;
            }
            int bits = strategy.getConfigurationForPaletteSize(entries.size()).bitsInStorage();
            Optional<LongStream> stream = bits == 0 ? Optional.empty()
                    : Optional.of(LongStream.of(new SimpleBitStorage(bits, size, ids).getRaw()));
            return new PackedData<>(entries, stream, bits);
        } finally {
            release();
        }
    }

    /** A codec of containers as (palette, packed data); RW keeps the container writable. */
    public static <T> com.mojang.serialization.Codec<PalettedContainer<T>> codecRW(com.mojang.serialization.Codec<T> elementCodec, Strategy<T> strategy, T defaultValue) {
        // elementCodec and defaultValue are ignored in this stub, and every encode or decode
        // fails. Minecraft's codec writes and reads the palette entries with elementCodec,
        // together with the packed ids.
        return new PackedCodec<>(strategy);
    }

    /**
     * The same always-failing codec as codecRW, with its arguments ignored. Minecraft's read-only
     * codec decodes real biome containers.
     */
    public static <T> com.mojang.serialization.Codec<PalettedContainerRO<T>> codecRO(com.mojang.serialization.Codec<T> elementCodec, Strategy<T> strategy, T defaultValue) {
        return new PackedCodec<>(strategy);
    }

    /** The stand-in's DynamicOps has no list or map operations, so these codecs report an error. */
    private record PackedCodec<T, C>(Strategy<T> strategy) implements com.mojang.serialization.Codec<C> {
        @Override
        public <O> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<C, O>> decode(com.mojang.serialization.DynamicOps<O> ops, O input) {
            return com.mojang.serialization.DataResult.error(() -> "PalettedContainer codec: DynamicOps has no list or map reading in the stand-in");
        }

        @Override
        public <O> com.mojang.serialization.DataResult<O> encode(C input, com.mojang.serialization.DynamicOps<O> ops, O prefix) {
            return com.mojang.serialization.DataResult.error(() -> "PalettedContainer codec: DynamicOps has no list or map writing in the stand-in");
        }
    }

    /** The storage's bits, the palette, then the raw longs. */
    @Override
    public void write(net.minecraft.network.FriendlyByteBuf buf) {
        acquire();
        try {
            Data<T> d = this.data;
            buf.writeByte(d.storage().getBits());
            d.palette().write(buf, strategy.globalMap());
            buf.writeFixedSizeLongArray(d.storage().getRaw());
        } finally {
            release();
        }
    }

    @Override
    public int getSerializedSize() {
        Data<T> d = this.data;
        return 1 + d.palette().getSerializedSize(strategy.globalMap()) + d.storage().getRaw().length * Long.BYTES;
    }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(strategy, data.copy()); }

    /** A configuration, its bit storage and its palette. */
    public record Data<T>(Configuration configuration, BitStorage storage, Palette<T> palette) {
        /** Re-adds every value of the old palette and storage into this one, position by position. */
        public void copyFrom(Palette<T> from, BitStorage fromStorage) {
            for (int i = 0; i < fromStorage.getSize(); i++) {
                T value = from.valueFor(fromStorage.get(i));
                storage.set(i, palette.idFor(value, PaletteResize.noResizeExpected()));
            }
        }

        public Data<T> copy() { return new Data<>(configuration, storage.copy(), palette.copy()); }
    }
}
