package dev.milemex.generatoraccelerator2.storage;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

/**
 * Encodes and decodes the palette containers a chunk section is made of.
 *
 * <p>The output is the palette and bit-packed data vanilla produces; palette
 * entries are taken from a cache instead of being encoded one by one. Anything
 * the fast route cannot handle is left to the vanilla codec.
 */
public final class SectionCodec {

    private SectionCodec() {
    }

    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.sectionCodec"));

    /**
     * Encoded palette entries, cached per state and per biome key. State tags are
     * copied out on use.
     */
    private static final Map<BlockState, CompoundTag> STATE_TAGS = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Biome>, StringTag> BIOME_TAGS = new ConcurrentHashMap<>();

    public static boolean enabled() {
        return ENABLED && StorageConfig.sectionCodec() && HookTargets.allowed("storage.sectionCodec");
    }

    /** Wraps the block state container's codec. Passes through when off. */
    public static Codec<PalettedContainer<BlockState>> states(Codec<PalettedContainer<BlockState>> vanilla,
            Codec<BlockState> element, Strategy<BlockState> strategy) {
        FastPalettes.Entries<BlockState> entries = new FastPalettes.Entries<>(element);
        // The decoder is tried only for NBT. Whenever FastPalettes returns null, the vanilla codec
        // is used.
        return new Fast<>(vanilla, tag -> FastPalettes.decode(tag, entries, strategy), s -> blockStates(s, strategy));
    }

    /** Wraps the biome container's codec. Passes through when off. */
    public static Codec<PalettedContainerRO<Holder<Biome>>> biomes(Codec<PalettedContainerRO<Holder<Biome>>> vanilla,
            Codec<Holder<Biome>> element, Strategy<Holder<Biome>> strategy) {
        FastPalettes.Entries<Holder<Biome>> entries = new FastPalettes.Entries<>(element);
        return new Fast<>(vanilla, tag -> FastPalettes.decode(tag, entries, strategy), b -> biomes(b, strategy));
    }

    /**
     * Takes NBT decoding and encoding where the fast route gives an answer, and
     * leaves everything else to the codec handed in.
     */
    private record Fast<C>(Codec<C> vanilla, Function<CompoundTag, ? extends C> fastDecode,
            Function<C, Tag> fastEncode) implements Codec<C> {
        @Override
        public <O> DataResult<Pair<C, O>> decode(DynamicOps<O> ops, O input) {
            // Only NBT compound input goes the fast route; other formats, such as JSON, keep the
            // vanilla codec.
            if (ops == NbtOps.INSTANCE && input instanceof CompoundTag tag && FastPalettes.enabled()) {
                C value = fastDecode.apply(tag);
                if (value != null) {
                    return DataResult.success(Pair.of(value, input));
                }
            }
            return vanilla.decode(ops, input);
        }

        @Override
        public <O> DataResult<O> encode(C input, DynamicOps<O> ops, O prefix) {
            // Only an encode into an empty prefix is taken. Merging into an existing prefix is
            // left to vanilla.
            if (ops == NbtOps.INSTANCE && prefix == ops.empty() && enabled()) {
                Tag tag = fastEncode.apply(input);
                if (tag != null) {
                    @SuppressWarnings("unchecked")
                    O out = (O) tag;
                    return DataResult.success(out);
                }
            }
            return vanilla.encode(input, ops, prefix);
        }

        @Override
        public String toString() {
            return "GA2[" + vanilla + "]";
        }
    }

    // --- encoding ---

    /**
     * The palette and bit-packed data of the container, with its entries taken
     * from the cache. {@code null} where an entry could not be encoded, leaving
     * the container to the vanilla codec.
     */
    @Nullable
    public static Tag blockStates(PalettedContainer<BlockState> container, Strategy<BlockState> strategy) {
        FastPack.Raw<BlockState> raw = FastPack.enabled() ? packRaw(container, strategy) : null;
        if (raw != null) {
            ListTag palette = statePalette(raw.entries());
            return palette == null ? null // an entry that cannot be encoded is left to vanilla's error
                    : container(palette, raw.data());
        }
        PalettedContainerRO.PackedData<BlockState> packed = container.pack(strategy);
        ListTag palette = statePalette(packed.paletteEntries());
        return palette == null ? null : container(palette, packed.storage());
    }

    /** The block-state strategy of chunk sections, as vanilla builds it. */
    public static final Strategy<BlockState> BLOCK_STATES = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);

    /** {@link #blockStates(PalettedContainer, Strategy)} for a chunk section's states. */
    @Nullable
    public static Tag blockStates(PalettedContainer<BlockState> container) {
        return blockStates(container, BLOCK_STATES);
    }

    /** {@link #biomes(PalettedContainerRO, Strategy)} for a chunk section's biomes of {@code registry}. */
    @Nullable
    public static Tag biomes(PalettedContainerRO<Holder<Biome>> put, Registry<Biome> registry) {
        return biomes(put, Strategy.createForBiomes(registry.asHolderIdMap()));
    }

    /** The container tag of states already packed by {@link FastPack}; {@code null} for no pack. */
    @Nullable
    public static Tag blockStates(@Nullable FastPack.Raw<BlockState> raw) {
        ListTag palette = raw == null ? null : statePalette(raw.entries());
        return palette == null ? null : container(palette, raw.data());
    }

    /** As {@link #blockStates(FastPack.Raw)}, for biome holders. */
    @Nullable
    public static Tag biomes(@Nullable FastPack.Raw<Holder<Biome>> raw) {
        ListTag palette = raw == null ? null : biomePalette(raw.entries());
        return palette == null ? null : container(palette, raw.data());
    }

    /** As {@link #blockStates}, for a read-only container of biome holders. */
    @Nullable
    public static Tag biomes(PalettedContainerRO<Holder<Biome>> put, Strategy<Holder<Biome>> strategy) {
        FastPack.Raw<Holder<Biome>> raw = FastPack.enabled() && put instanceof PalettedContainer<Holder<Biome>> container
                ? packRaw(container, strategy)
                : null;
        if (raw != null) {
            ListTag palette = biomePalette(raw.entries());
            return palette == null ? null : container(palette, raw.data());
        }
        PalettedContainerRO.PackedData<Holder<Biome>> packed = put.pack(strategy);
        ListTag palette = biomePalette(packed.paletteEntries());
        return palette == null ? null : container(palette, packed.storage());
    }

    /** {@code null} where the values are not available through this route. */
    @Nullable
    private static <T> FastPack.Raw<T> packRaw(PalettedContainer<T> container, Strategy<T> strategy) {
        // Holds the container's lock while its data is read, so a concurrent change cannot tear
        // the packed copy.
        container.acquire();
        try {
            return FastPack.packRaw(container.data, strategy);
        } finally {
            container.release();
        }
    }

    @Nullable
    private static ListTag statePalette(List<BlockState> entries) {
        ListTag palette = new ListTag();
        for (BlockState state : entries) {
            // A get followed by a put can race; a duplicate encode of the same state gives an
            // equal tag, so the race is harmless.
            CompoundTag tag = STATE_TAGS.get(state);
            if (tag == null) {
                Optional<Tag> encoded = BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).result();
                if (encoded.isEmpty() || !(encoded.get() instanceof CompoundTag compound)) {
                    return null; // left to vanilla, which raises the error
                }
                tag = compound;
                STATE_TAGS.put(state, tag);
            }
            // Copied because the cached tag is shared, and a caller could change the palette entry
            // it is given.
            palette.add(tag.copy());
        }
        return palette;
    }

    @Nullable
    private static ListTag biomePalette(List<Holder<Biome>> entries) {
        ListTag palette = new ListTag();
        for (Holder<Biome> biome : entries) {
            var key = biome.unwrapKey();
            if (key.isEmpty()) {
                // a biome without a registry key has no identifier to write
                return null;
            }
            StringTag tag = BIOME_TAGS.get(key.get());
            if (tag == null) {
                tag = StringTag.valueOf(key.get().identifier().toString());
                // putIfAbsent keeps the first tag stored; a tag made here but not stored is still
                // equal to it.
                BIOME_TAGS.putIfAbsent(key.get(), tag);
            }
            // Added without a copy. StringTag is immutable, so one instance can sit in many
            // palettes.
            palette.add(tag);
        }
        return palette;
    }

    private static CompoundTag container(ListTag palette, Optional<LongStream> storage) {
        return container(palette, storage.isPresent() ? storage.get().toArray() : null);
    }

    /** The container tag: the palette and, when present, the packed data. */
    private static CompoundTag container(ListTag palette, @Nullable long[] storage) {
        CompoundTag out = new CompoundTag();
        out.put("palette", palette);
        if (storage != null) {
            // left out where the data needs no bits, a single entry fills the section
            out.put("data", new LongArrayTag(storage));
        }
        return out;
    }
}
