package dev.milemex.generatoraccelerator2.light;

import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Finds the light sources of a chunk by decoding each section's block-state storage directly,
 * classifying every palette entry once per section instead of asking every block.
 */
public final class LightSources {
    private LightSources() {}

    private static final Predicate<BlockState> MAY_EMIT = PlatformHooks::mayEmitLight;

    private static final byte NONE = 1;
    private static final byte EMITS = 2;
    private static final byte ASK = 3;

    /** Per block-state id: 0 not yet known, else NONE, EMITS or ASK. Replaced when it has to grow. */
    private static volatile byte[] codes = new byte[0];

    /** Whether a block class keeps the default, position-independent light emission. */
    private static final ClassValue<Boolean> DEFAULT_EMISSION = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> block) {
            return !PlatformHooks.positionalLightEmission(block);
        }
    };

    /** Whether a chunk class searches its blocks the plain way, asked once per class. */
    private static final ClassValue<Boolean> PLAIN_FIND_BLOCKS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return PlatformHooks.plainBlockSearch((Class) type);
        }
    };

    /** Whether {@code find} may stand in for this chunk's own search. */
    public static boolean handles(ChunkAccess chunk) {
        return PLAIN_FIND_BLOCKS.get(chunk.getClass());
    }

    /**
     * The light sources of a chunk.
     *
     * <p>The position handed to the consumer is one mutable object, moved between calls.
     */
    public static void find(ChunkAccess chunk, BiConsumer<BlockPos, BlockState> consumer) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int[] local = new int[256];
        for (int sectionY = chunk.getMinSectionY(); sectionY < chunk.getMaxSectionY() + 1; ++sectionY) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
            // Skips sections whose palette holds no state that may emit light.
            if (!section.maybeHas(MAY_EMIT)) {
                continue;
            }
            BlockPos origin = SectionPos.of(chunk.getPos(), sectionY).origin();
            PalettedContainer.Data<BlockState> data = section.getStates().data;
            Palette<BlockState> palette = data.palette();
            var storage = data.storage();
            int bits = storage.getBits();
            // Palette ids of up to 8 bits fit the 256-entry local cache; larger ids skip the cache
            // and look up each code.
            boolean small = bits <= 8;
            if (small) {
                // Only the ids this section can use are cleared, since local is reused across
                // sections.
                Arrays.fill(local, 0, 1 << bits, 0);
            }
            if (storage instanceof SimpleBitStorage s) {
                long[] raws = s.getRaw();
                // Entries do not span words, so each long holds 64 / bits of them and any leftover
                // high bits go unused.
                int perLong = 64 / bits;
                long mask = (1L << bits) - 1L;
                // Stops at 4096 blocks so padding entries in the last word are not visited.
                for (int index = 0, w = 0; w < raws.length && index < 4096; ++w) {
                    long word = raws[w];
                    for (int end = Math.min(4096, index + perLong); index < end; ++index) {
                        int id = (int) (word & mask);
                        // Shifting by bits after each read brings the next entry into the low
                        // bits; the mask drops the sign bits an arithmetic shift brings in.
                        word >>= bits;
                        visit(chunk, consumer, pos, origin, palette, local, small, id, index);
                    }
                }
            } else {
                for (int index = 0; index < 4096; ++index) {
                    visit(chunk, consumer, pos, origin, palette, local, small, storage.get(index), index);
                }
            }
        }
    }

    private static void visit(ChunkAccess chunk, BiConsumer<BlockPos, BlockState> consumer, BlockPos.MutableBlockPos pos, BlockPos origin, Palette<BlockState> palette, int[] local, boolean small, int id, int index) {
        // Code 0 means unknown, so a missing cache entry and a non-small palette both fall through
        // to the global table.
        int code = small ? local[id] : 0;
        BlockState state = null;
        if (code == 0) {
            state = palette.valueFor(id);
            code = code(state);
            if (small) {
                local[id] = code;
            }
        }
        if (code == NONE) {
            return;
        }
        // A cached code skips the palette lookup, which is then made only for states that may
        // emit.
        if (state == null) {
            state = palette.valueFor(id);
        }
        // The index holds y, z and x in four bits each.
        pos.setWithOffset(origin, index & 15, index >> 8, (index >> 4) & 15);
        // ASK states are checked at this position; EMITS states are passed on directly.
        if (code == EMITS || PlatformHooks.lightEmission(state, chunk, pos) != 0) {
            consumer.accept(pos, state);
        }
    }

    /*
     * Classifies a state once per registry id. Only a plain BlockState of a block with the default
     * emission is answered here; every other state is asked per position.
     */
    private static byte code(BlockState state) {
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        byte[] table = codes;
        // A table of the right size is read without a lock; a race only means a code is worked out
        // twice to the same result.
        if (id >= 0 && id < table.length && table[id] != 0) {
            return table[id];
        }
        byte code;
        // A subclass of BlockState may override emission, so it is treated like a positional
        // block.
        if (state.getClass() == BlockState.class
                && DEFAULT_EMISSION.get(state.getBlock().getClass())) {
            code = state.getLightEmission() != 0 ? EMITS : NONE;
        } else {
            // Emission may depend on the position, so it is asked where the position is known.
            code = ASK;
        }
        // A state missing from the registry has a negative id and is classified every time, never
        // cached.
        if (id >= 0) {
            if (id >= table.length) {
                // Grows to at least the registry size so most later ids fit without another copy;
                // publishing the new array makes earlier arrays stale, but their codes are only
                // recomputed.
                byte[] grown = Arrays.copyOf(table, Math.max(id + 1, Block.BLOCK_STATE_REGISTRY.size()));
                table = grown;
                codes = grown;
            }
            table[id] = code;
        }
        return code;
    }
}
