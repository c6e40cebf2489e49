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

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2808;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_2852;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4296;
import net.minecraft.class_5539;
import net.minecraft.class_6755;
import net.minecraft.class_6880;
import net.minecraft.class_7522;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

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
    private static final ConcurrentMap<class_2487, Bundle> READY = new MapMaker().weakKeys().makeMap();
    /** The bundle currently being assembled on this thread. */
    private static final ThreadLocal<Bundle> CURRENT = new ThreadLocal<>();

    /** The prepared parts of one chunk: per-section arrays indexed by section. */
    public static final class Bundle {
        /** True when copies of the source tags are kept to detect later changes. */
        final boolean checked;
        /** The chunk tag's section count: the prepared arrays are this long even if not every slot holds parts. */
        final int count;
        /** The source tags, matched by identity when a part is taken. */
        final class_2487[] stateTags, biomeTags;
        /** Structural copies of the same source tags; present only for checked bundles. */
        @Nullable final class_2487[] stateCopies, biomeCopies;
        /**
         * Decoded containers per section, kept as Object so one take path serves both block states
         * and biomes.
         */
        final Object[] states, biomes;
        /** Sections assembled out of the prepared parts (null where a part was missing). */
        final class_2826[] sections;
        /** The section currently being assembled; set by the take calls. */
        int cursor;

        /**
         * The tick lists the containers were decoded from, matched by identity in takeTicks.
         */
        @Nullable class_2499 blockTickList, fluidTickList;
        @Nullable Object blockTicks, fluidTicks;
        @Nullable class_1923 tickPos;

        Bundle(int count, boolean checked) {
            this.checked = checked;
            this.count = count;
            stateTags = new class_2487[count];
            biomeTags = new class_2487[count];
            stateCopies = checked ? new class_2487[count] : null;
            biomeCopies = checked ? new class_2487[count] : null;
            states = new Object[count];
            biomes = new Object[count];
            sections = new class_2826[count];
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

    public static void prepare(class_3218 level, class_1923 pos, class_2487 tag) {
        // Bundles are checked exactly when the unchanged hook is not allowed; ticks are prepared
        // only for unchecked bundles.
        prepare(level, level.method_30349().method_30530(class_7924.field_41236), pos, tag, !UNCHANGED.allowed());
    }

    /** Decodes the chunk tag's parts, then parks the bundle until the reader takes it. */
    public static void prepare(class_5539 level, class_2378<class_1959> biomes, class_1923 pos, class_2487 tag, boolean checked) {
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

    private static Bundle prepareSections(class_5539 level, class_2378<class_1959> biomes, class_2487 tag, boolean checked) {
        class_2499 list = tag.method_10554("sections", 10);
        // Arrays are sized by list position, not by section Y, so slot i always refers to the i-th
        // entry of the sections list.
        Bundle b = new Bundle(list.size(), checked);
        if (list.isEmpty()) {
            return b;
        }
        Codec<class_2841<class_2680>> statesCodec = ChunkSerializerAccessor.ga2$blockStateCodec();
        Codec<class_7522<class_6880<class_1959>>> biomesCodec = ChunkSerializerAccessor.ga2$makeBiomeCodec(biomes);
        int count = level.method_32890();
        boolean fast = FastPalettes.enabled();

        for (int i = 0; i < list.size(); i++) {
            class_2487 section = list.method_10602(i);
            int index = level.method_31603(section.method_10571("Y"));
            // Sections outside the level's height range are left empty in every array.
            if (index < 0 || index >= count) {
                continue;
            }
            if (section.method_10573("block_states", 10)) {
                class_2487 blockStates = section.method_10562("block_states");
                // The fast path may return null, and then the codec decodes the same tag.
                class_2841<class_2680> states = fast ? FastPalettes.states(blockStates) : null;
                if (states == null) {
                    states = decoded(statesCodec.parse(class_2509.field_11560, blockStates));
                }
                if (states != null) {
                    b.stateTags[i] = blockStates;
                    b.states[i] = states;
                    if (checked) {
                        // The copy is taken right after decoding, so a later mismatch means the
                        // tag was modified between preparation and reading.
                        b.stateCopies[i] = blockStates.method_10553();
                    }
                }
            }
            if (section.method_10573("biomes", 10)) {
                class_2487 biomesTag = section.method_10562("biomes");
                class_7522<class_6880<class_1959>> biomeContainer = fast ? FastPalettes.biomes(biomes, biomesTag) : null;
                if (biomeContainer == null) {
                    biomeContainer = decoded(biomesCodec.parse(class_2509.field_11560, biomesTag));
                }
                if (biomeContainer != null) {
                    b.biomeTags[i] = biomesTag;
                    b.biomes[i] = biomeContainer;
                    if (checked) {
                        b.biomeCopies[i] = biomesTag.method_10553();
                    }
                }
            }
            // A section is assembled only when both palettes decoded; otherwise the reader builds
            // it from whatever parts it takes.
            if (b.states[i] != null && b.biomes[i] != null) {
                class_2826 s = new class_2826((class_2841<class_2680>) b.states[i], (class_7522<class_6880<class_1959>>) b.biomes[i]);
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
    private static void prepareTicks(Bundle b, class_1923 pos, class_2487 tag) {
        // A fully generated chunk decodes ticks into one container type and any other status into
        // another; takeTicks checks the type asked for.
        boolean full = class_2852.method_12377(tag) == class_2808.field_12807;
        b.tickPos = pos;
        class_2499 blocks = tag.method_10554("block_ticks", 10);
        if (!blocks.isEmpty()) {
            b.blockTickList = blocks;
            b.blockTicks = full
                    ? class_6755.method_39368(blocks, string -> class_7923.field_41175.method_17966(class_2960.method_12829(string)), pos)
                    : class_4296.method_39398(blocks, string -> class_7923.field_41175.method_17966(class_2960.method_12829(string)), pos);
        }
        class_2499 fluids = tag.method_10554("fluid_ticks", 10);
        if (!fluids.isEmpty()) {
            b.fluidTickList = fluids;
            b.fluidTicks = full
                    ? class_6755.method_39368(fluids, string -> class_7923.field_41173.method_17966(class_2960.method_12829(string)), pos)
                    : class_4296.method_39398(fluids, string -> class_7923.field_41173.method_17966(class_2960.method_12829(string)), pos);
        }
    }

    // ----- server-thread side -------------------------------------------------

    /** Makes the bundle prepared for {@code tag}, if any, current on this thread. */
    public static void begin(class_2487 tag) {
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
    static void beginForTest(class_2487 tag) {
        CURRENT.set(READY.remove(tag));
    }

    @Nullable
    public static Bundle current() {
        return CURRENT.get();
    }

    /** Takes the decoded palette prepared from {@code tag}, or null if there is none. */
    @Nullable
    public static Object takeDecoded(Bundle b, class_2487 tag) {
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
        class_2487[] tags = states ? b.stateTags : b.biomeTags;
        Object[] values = states ? b.states : b.biomes;
        Object value = values[i];
        class_2487 tag = tags[i];
        // The slot is cleared before the check, so a part is never handed out twice, even if the
        // check rejects it.
        tags[i] = null;
        values[i] = null;
        if (b.checked) {
            class_2487 copy = (states ? b.stateCopies : b.biomeCopies)[i];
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
    public static class_2826 takeSection(Bundle b, class_2841<class_2680> states, class_7522<class_6880<class_1959>> biomes) {
        int i = b.cursor;
        class_2826 s = b.sections[i];
        // The section is handed out only when the reader got both of its own palettes from this
        // bundle, compared by identity.
        if (s != null && s.method_12265() == states && s.method_38294() == biomes) {
            b.sections[i] = null;
            TAKEN.increment();
            return s;
        }
        return null;
    }

    /** The prepared tick container for {@code list}, if this bundle prepared exactly it. */
    @Nullable
    public static Object takeTicks(Bundle b, class_2499 list, class_1923 pos, Class<?> kind) {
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
        DataResult<class_2520> ea = codec.encodeStart(class_2509.field_11560, a);
        DataResult<class_2520> eb = codec.encodeStart(class_2509.field_11560, b);
        // Equal only if the first encoding succeeds; two failed encodings never compare as equal.
        return ea.result().isPresent() && ea.result().equals(eb.result());
    }

    public static boolean sameSection(class_2826 a, class_2826 b) {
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
