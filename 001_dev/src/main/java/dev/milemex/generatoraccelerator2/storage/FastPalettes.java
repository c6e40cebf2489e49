package dev.milemex.generatoraccelerator2.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

/**
 * Rebuilds a paletted container directly from its tag: palette entries are
 * decoded once per distinct tag content and cached in {@link Entries}, then the
 * container is built through {@link PalettedContainer#unpack}. Any input this
 * path cannot handle returns {@code null} so the caller falls back to the
 * regular decode.
 */
public final class FastPalettes {
    private FastPalettes() {
    }

    /** Property flag {@code generatoraccelerator2.fastPalettes}; enabled unless set to "false". */
    static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fastPalettes"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("storage.fastPalettes");

    static boolean enabled() {
        return ENABLED && HOOK.allowed();
    }

    /** Upper bound on cached palette entries per {@link Entries}. */
    private static final int MAX_ENTRIES = 16384;

    /** Containers decoded by this lane, and inputs left to the regular decode. */
    public static final LongAdder DECODED = new LongAdder();
    public static final LongAdder LEFT = new LongAdder();

    /** Entry codec plus a bounded cache of decoded entries keyed by tag content. */
    public static final class Entries<T> {
        final Codec<T> element;
        final ConcurrentHashMap<Object, T> known = new ConcurrentHashMap<>();

        public Entries(Codec<T> element) {
            this.element = element;
        }
    }

    private static final Entries<BlockState> STATES = new Entries<>(BlockState.CODEC);

    /** {@link #decode} of a chunk section's block states, with a shared entry cache. */
    @Nullable
    public static PalettedContainer<BlockState> states(CompoundTag tag) {
        return decode(tag, STATES, SectionCodec.BLOCK_STATES);
    }

    /** {@link #decode} of a chunk section's biomes of {@code biomes}; entries are cached for this call only. */
    @Nullable
    public static PalettedContainer<Holder<Biome>> biomes(Registry<Biome> biomes, CompoundTag tag) {
        return decode(tag, new Entries<>(biomes.holderByNameCodec()), Strategy.createForBiomes(biomes.asHolderIdMap()));
    }

    /**
     * Decodes a container from its {@code palette} and {@code data} tags.
     *
     * @return the container, or {@code null} to fall back to the regular decode
     */
    @Nullable
    public static <T> PalettedContainer<T> decode(
            CompoundTag tag, Entries<T> entries, Strategy<T> strategy) {
        // An absent or empty palette cannot produce a container, so it goes to the regular decode.
        if (!(tag.get("palette") instanceof ListTag palette) || palette.isEmpty()) {
            return left();
        }
        List<T> paletteEntries = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            Tag entry = palette.get(i);
            Object key; // content key: the string value or the compound tag
            if (entry instanceof StringTag namespace) {
                key = namespace.value();
            } else if (entry instanceof CompoundTag properties) {
                key = properties;
            } else {
                return left(); // not a palette shape this lane understands
            }
            // Keys are string values or compound tags; compounds are matched by content equality.
            T value = entries.known.get(key);
            if (value == null) {
                value = element(entries.element, entry);
                if (value == null) {
                    return left();
                }
                // Compound keys are copied so later changes to the tag cannot alter the cached key.
                if (entries.known.size() < MAX_ENTRIES) {
                    entries.known.putIfAbsent(key instanceof CompoundTag c ? c.copy() : key, value);
                }
            }
            paletteEntries.add(value);
        }
        return build(strategy, paletteEntries, tag);
    }

    @Nullable
    private static <T> T element(Codec<T> codec, Tag entry) {
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, entry);
        Optional<T> value = result.result();
        // A result carrying an error alongside a partial value is treated as a failure.
        return value.isPresent() && result.error().isEmpty() ? value.get() : null;
    }

    @Nullable
    private static <T> PalettedContainer<T> build(
            Strategy<T> strategy, List<T> entries, CompoundTag tag) {
        Optional<LongStream> data;
        Tag longs = tag.get("data");
        // A missing data tag is passed as empty, which unpack accepts for single-entry palettes.
        if (longs == null) {
            data = Optional.empty();
        } else if (longs instanceof LongArrayTag array) {
            data = Optional.of(Arrays.stream(array.getAsLongArray()));
        } else {
            return left();
        }
        DataResult<PalettedContainer<T>> result = PalettedContainer.unpack(strategy, new PalettedContainerRO.PackedData<>(entries, data));
        Optional<PalettedContainer<T>> container = result.result();
        // Partial results are refused as well, so only a clean unpack counts as decoded.
        if (container.isEmpty() || result.error().isPresent()) {
            return left();
        }
        DECODED.increment();
        return container.get();
    }

    // Counts a fallback to the regular decode and returns null.
    @Nullable
    private static <T> T left() {
        LEFT.increment();
        return null;
    }
}
