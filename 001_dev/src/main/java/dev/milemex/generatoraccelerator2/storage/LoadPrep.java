package dev.milemex.generatoraccelerator2.storage;

import com.google.common.collect.MapMaker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.storage.ChunkSerializerAccessor;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

import org.slf4j.Logger;

/**
 * Decodes a chunk tag's block-state palettes, biome palettes and tick lists ahead of
 * time, then lets the chunk reader take the decoded parts back, matched by the
 * identity of the tags they were decoded from. When a bundle is checked, a part is
 * only handed out if its source tag still equals the copy taken at preparation.
 */
public final class LoadPrep {
    private LoadPrep() {}

    private static final Logger LOGGER = Ga2Log.get("Storage");

    /**
     * Any value of the property other than "false", including no property at all, leaves the
     * feature on.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.loadPrep"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("storage.loadPrep");
    private static final HookTargets.Hook UNCHANGED = HookTargets.hook("storage.loadPrepUnchanged");
    private static final HookTargets.Hook PRIME = HookTargets.hook("storage.primeHeightmaps");

    public static final VerifyCounter VERIFY = new VerifyCounter("loadPrep");
    /** Chunks prepared. */
    public static final LongAdder CHUNKS = new LongAdder();
    public static final LongAdder CHECKED_CHUNKS = new LongAdder();
    public static final LongAdder TAKEN = new LongAdder();
    public static final LongAdder CHANGED = new LongAdder();
    public static final LongAdder PRIMES_SKIPPED = new LongAdder();

    /**
     * Only the first failed preparation is logged; later ones fall back to the normal read without
     * a message.
     */
    private static final AtomicBoolean FAILED_ONCE = new AtomicBoolean();
    /**
     * Keys are held weakly and compared by identity, so a bundle whose tag is never read again
     * goes away with the tag instead of piling up here.
     */
    private static final ConcurrentMap<CompoundTag, Bundle> READY = new MapMaker().weakKeys().makeMap();
    /** The bundle currently being assembled on this thread. */
    private static final ThreadLocal<Bundle> CURRENT = new ThreadLocal<>();

    /** The prepared parts of one chunk: per-section arrays indexed by section. */
    public static final class Bundle {
        /** True when copies of the source tags are kept to detect later changes. */
        final boolean checked;
        /** The chunk tag's section count: the prepared arrays are this long even if not every slot holds parts. */
        final int count;
        /** The source tags, matched by identity when a part is taken. */
        final CompoundTag[] stateTags, biomeTags;
        /** Structural copies of the same source tags; present only for checked bundles. */
        @Nullable final CompoundTag[] stateCopies, biomeCopies;
        /**
         * Decoded containers per section, kept as Object so one take path serves both block states
         * and biomes.
         */
        final Object[] states, biomes;
        /** Sections assembled out of the prepared parts (null where a part was missing). */
        final LevelChunkSection[] sections;
        /** The section currently being assembled; set by the take calls. */
        int cursor;

        /**
         * The tick lists the containers were decoded from, matched by identity in takeTicks.
         */
        @Nullable ListTag blockTickList, fluidTickList;
        @Nullable Object blockTicks, fluidTicks;
        @Nullable ChunkPos tickPos;

        Bundle(int count, boolean checked) {
            this.checked = checked;
            this.count = count;
            stateTags = new CompoundTag[count];
            biomeTags = new CompoundTag[count];
            stateCopies = checked ? new CompoundTag[count] : null;
            biomeCopies = checked ? new CompoundTag[count] : null;
            states = new Object[count];
            biomes = new Object[count];
            sections = new LevelChunkSection[count];
        }
    }

    public interface LevelChunkSectionCounts {
        short ga2$nonEmptyBlockCount();

        short ga2$tickingBlockCount();

        short ga2$tickingFluidCount();
    }

    public static boolean enabled() {
        return ENABLED && StorageConfig.loadPrep() && HOOK.allowed();
    }

    public static void prepare(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        // Bundles are checked exactly when the unchanged hook is not allowed; ticks are prepared
        // only for unchecked bundles.
        prepare(level, level.registryAccess().lookupOrThrow(Registries.BIOME), pos, tag, !UNCHANGED.allowed());
    }

    /** Decodes the chunk tag's parts, then parks the bundle until the reader takes it. */
    public static void prepare(LevelHeightAccessor level, Registry<Biome> biomes, ChunkPos pos, CompoundTag tag, boolean checked) {
        try {
            Bundle bundle = prepareSections(level, biomes, tag, checked);
            // Ticks are decoded only when no change check is needed, since their source lists get
            // no copies to compare against.
            if (!checked) {
                prepareTicks(bundle, pos, tag);
            }
            // Parked only after all decoding succeeded; if anything throws, no bundle is stored
            // and the reader decodes everything itself.
            READY.put(tag, bundle);
            CHUNKS.increment();
            if (checked) {
                CHECKED_CHUNKS.increment();
            }
        } catch (Throwable t) {
            if (FAILED_ONCE.compareAndSet(false, true)) {
                LOGGER.warn("load prep of chunk {} failed -> vanilla read on server thread", pos, t);
            }
        }
    }

    private static Bundle prepareSections(LevelHeightAccessor level, Registry<Biome> biomes, CompoundTag tag, boolean checked) {
        ListTag list = tag.getListOrEmpty("sections");
        // Arrays are sized by list position, not by section Y, so slot i always refers to the i-th
        // entry of the sections list.
        Bundle b = new Bundle(list.size(), checked);
        if (list.isEmpty()) {
            return b;
        }
        Codec<PalettedContainer<BlockState>> statesCodec = ChunkSerializerAccessor.ga2$blockStateCodec();
        Codec<PalettedContainerRO<Holder<Biome>>> biomesCodec = ChunkSerializerAccessor.ga2$makeBiomeCodec(biomes);
        int count = level.getSectionsCount();
        boolean fast = FastPalettes.enabled();

        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.getCompoundOrEmpty(i);
            int index = level.getSectionIndexFromSectionY(section.getByteOr("Y", (byte) 0));
            // Sections outside the level's height range are left empty in every array.
            if (index < 0 || index >= count) {
                continue;
            }
            if (section.get("block_states") instanceof CompoundTag blockStates) {
                // The fast path may return null, and then the codec decodes the same tag.
                PalettedContainer<BlockState> states = fast ? FastPalettes.states(blockStates) : null;
                if (states == null) {
                    states = decoded(statesCodec.parse(NbtOps.INSTANCE, blockStates));
                }
                if (states != null) {
                    b.stateTags[i] = blockStates;
                    b.states[i] = states;
                    if (checked) {
                        // The copy is taken right after decoding, so a later mismatch means the
                        // tag was modified between preparation and reading.
                        b.stateCopies[i] = blockStates.copy();
                    }
                }
            }
            if (section.get("biomes") instanceof CompoundTag biomesTag) {
                PalettedContainerRO<Holder<Biome>> biomeContainer = fast ? FastPalettes.biomes(biomes, biomesTag) : null;
                if (biomeContainer == null) {
                    biomeContainer = decoded(biomesCodec.parse(NbtOps.INSTANCE, biomesTag));
                }
                if (biomeContainer != null) {
                    b.biomeTags[i] = biomesTag;
                    b.biomes[i] = biomeContainer;
                    if (checked) {
                        b.biomeCopies[i] = biomesTag.copy();
                    }
                }
            }
            // A section is assembled only when both palettes decoded; otherwise the reader builds
            // it from whatever parts it takes.
            if (b.states[i] != null && b.biomes[i] != null) {
                LevelChunkSection s = new LevelChunkSection((PalettedContainer<BlockState>) b.states[i], (PalettedContainerRO<Holder<Biome>>) b.biomes[i]);
                b.sections[i] = s;
            }
        }
        return b;
    }

    /** The decoded value, or null if decoding failed or reported an error. */
    @Nullable
    private static <T> T decoded(DataResult<T> result) {
        Optional<T> value = result.result();
        // A partial result that comes with an error counts as a failure, so such a tag is left to
        // the normal decode.
        return value.isPresent() && result.error().isEmpty() ? value.get() : null;
    }

    /** Decodes the block and fluid tick lists. */
    private static void prepareTicks(Bundle b, ChunkPos pos, CompoundTag tag) {
        // A fully generated chunk decodes ticks into one container type and any other status into
        // another; takeTicks checks the type asked for.
        boolean full = ChunkSerializer.getChunkTypeFromTag(tag) == ChunkType.LEVELCHUNK;
        b.tickPos = pos;
        ListTag blocks = tag.getListOrEmpty("block_ticks");
        if (!blocks.isEmpty()) {
            b.blockTickList = blocks;
            b.blockTicks = full
                    ? LevelChunkTicks.load(blocks, string -> BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(string)), pos)
                    : ProtoChunkTicks.load(blocks, string -> BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(string)), pos);
        }
        ListTag fluids = tag.getListOrEmpty("fluid_ticks");
        if (!fluids.isEmpty()) {
            b.fluidTickList = fluids;
            b.fluidTicks = full
                    ? LevelChunkTicks.load(fluids, string -> BuiltInRegistries.FLUID.getOptional(Identifier.tryParse(string)), pos)
                    : ProtoChunkTicks.load(fluids, string -> BuiltInRegistries.FLUID.getOptional(Identifier.tryParse(string)), pos);
        }
    }

    // ----- server-thread side -------------------------------------------------

    /** Makes the bundle prepared for {@code tag}, if any, current on this thread. */
    public static void begin(CompoundTag tag) {
        // Removing the bundle means each prepared bundle is handed out at most once, even if the
        // same tag is read again.
        CURRENT.set(enabled() ? READY.remove(tag) : null);
    }

    public static void end() {
        // Must be called after every begin so a bundle does not leak into the next chunk read on
        // this thread.
        CURRENT.set(null);
    }

    /** The {@link #begin} path without the feature gate, for tests. */
    static void beginForTest(CompoundTag tag) {
        CURRENT.set(READY.remove(tag));
    }

    @Nullable
    public static Bundle current() {
        return CURRENT.get();
    }

    /** Takes the decoded palette prepared from {@code tag}, or null if there is none. */
    @Nullable
    public static Object takeDecoded(Bundle b, CompoundTag tag) {
        // Search starting at the cursor and wrap around.
        int n = b.count;
        // Starting at the cursor makes in-order lookups hit on the first step; for example, with
        // 24 sections and the cursor at 23, index 23 is tried first and then 0.
        for (int k = 0; k < n; k++) {
            int i = b.cursor + k;
            if (i >= n) {
                i -= n;
            }
            if (b.stateTags[i] == tag) {
                // The cursor records the section this palette belongs to, which takeSection then
                // reads.
                b.cursor = i;
                return take(b, i, true);
            }
            if (b.biomeTags[i] == tag) {
                b.cursor = i;
                return take(b, i, false);
            }
        }
        return null;
    }

    @Nullable
    private static Object take(Bundle b, int i, boolean states) {
        CompoundTag[] tags = states ? b.stateTags : b.biomeTags;
        Object[] values = states ? b.states : b.biomes;
        Object value = values[i];
        CompoundTag tag = tags[i];
        // The slot is cleared before the check, so a part is never handed out twice, even if the
        // check rejects it.
        tags[i] = null;
        values[i] = null;
        if (b.checked) {
            CompoundTag copy = (states ? b.stateCopies : b.biomeCopies)[i];
            if (!tag.equals(copy)) {
                CHANGED.increment();
                // A changed tag also voids the assembled section, as it was built from the stale
                // palette.
                b.sections[i] = null;
                return null;
            }
        }
        TAKEN.increment();
        return value;
    }

    /** The assembled section, provided the palettes handed over ARE its palettes. */
    @Nullable
    public static LevelChunkSection takeSection(Bundle b, PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        int i = b.cursor;
        LevelChunkSection s = b.sections[i];
        // The section is handed out only when the reader got both of its own palettes from this
        // bundle, compared by identity.
        if (s != null && s.getStates() == states && s.getBiomes() == biomes) {
            b.sections[i] = null;
            TAKEN.increment();
            return s;
        }
        return null;
    }

    /** The prepared tick container for {@code list}, if this bundle prepared exactly it. */
    @Nullable
    public static Object takeTicks(Bundle b, ListTag list, ChunkPos pos, Class<?> kind) {
        Object ticks;
        if (list == b.blockTickList) {
            ticks = b.blockTicks;
            b.blockTickList = null;
            b.blockTicks = null;
        } else if (list == b.fluidTickList) {
            ticks = b.fluidTicks;
            b.fluidTickList = null;
            b.fluidTicks = null;
        } else {
            return null;
        }
        // The entry is cleared even when these checks fail, so a rejected container is not offered
        // again.
        if (ticks == null || !kind.isInstance(ticks) || !pos.equals(b.tickPos)) {
            return null;
        }
        TAKEN.increment();
        return ticks;
    }

    // ----- heightmap priming --------------------------------------------------

    /** An empty heightmap priming set does nothing, so it may be skipped. */
    public static boolean skipPrime(Set<?> types) {
        if (types.isEmpty() && enabled() && PRIME.allowed()) {
            PRIMES_SKIPPED.increment();
            return true;
        }
        return false;
    }

    // ----- comparisons --------------------------------------------------------

    /** Two decoded values agree when their encodings do. */
    public static boolean sameDecoded(Codec codec, Object a, Object b) {
        DataResult<Tag> ea = codec.encodeStart(NbtOps.INSTANCE, a);
        DataResult<Tag> eb = codec.encodeStart(NbtOps.INSTANCE, b);
        // Equal only if the first encoding succeeds; two failed encodings never compare as equal.
        return ea.result().isPresent() && ea.result().equals(eb.result());
    }

    public static boolean sameSection(LevelChunkSection a, LevelChunkSection b) {
        // Both sections must implement this interface, or the cast throws.
        LevelChunkSectionCounts ca = (LevelChunkSectionCounts) a;
        LevelChunkSectionCounts cb = (LevelChunkSectionCounts) b;
        return ca.ga2$nonEmptyBlockCount() == cb.ga2$nonEmptyBlockCount()
                && ca.ga2$tickingBlockCount() == cb.ga2$tickingBlockCount()
                && ca.ga2$tickingFluidCount() == cb.ga2$tickingFluidCount();
    }

    // ----- stats --------------------------------------------------------------

    public static String stats() {
        return "loading: chunks parsed on the pool " + ParallelRead.PARSED.sum()
                + " (on the IO thread " + ParallelRead.ON_IO_THREAD.sum() + ")"
                + ", prepared " + CHUNKS.sum() + " (palettes only, checked: " + CHECKED_CHUNKS.sum() + ")"
                + ", parts taken " + TAKEN.sum()
                + ", tags changed since " + CHANGED.sum()
                + ", empty heightmap primes skipped " + PRIMES_SKIPPED.sum();
    }
}
