package dev.milemex.generatoraccelerator2.compat.blockswap;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.SectionWrites;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Block Swap replaces blocks as a section is written, which the all-at-once
 * write would skip. What it swaps is decided by its config, so GA2 asks that
 * config per block state. If the config cannot be read, nothing is registered
 * and sections are written block by block.
 */
public final class BlockSwapSections {

    /** The config Block Swap decides its swaps from. */
    private static final String CONFIG =
            "corgitaco.blockswap.config.BlockSwapConfig";

    // All null or all set; the registered reader reads them after setUp returns.
    private static MethodHandle getConfig;  // (boolean)Object
    /**
     * retroGen and contains are assigned before getConfig, so a set getConfig means all three are
     * ready.
     */
    private static MethodHandle retroGen;   // (Object)boolean
    private static MethodHandle contains;   // (Object, BlockState)boolean

    private BlockSwapSections() {}

    /** Sections go all at once only where no swap could land. */
    public static void register() {
        CompatAdapters.register("noise.sectionWrites", BlockSwapMixins.SECTION, BlockSwapSections::setUp);
    }

    /* Block Swap owns the config; GA2 asks it rather than copying it. */
    private static synchronized boolean setUp() {
        // Once the handles are set, setUp returns early and the reader is not registered a second
        // time.
        if (getConfig != null) return true;
        Class<?> config = Reflect.type(CONFIG);
        if (config == null) return false;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle get = lookup
                    .findStatic(config, "getConfig", MethodType.methodType(config, boolean.class))
                    .asType(MethodType.methodType(Object.class, boolean.class));
            MethodHandle retro = lookup
                    .findVirtual(config, "retroGen", MethodType.methodType(boolean.class))
                    .asType(MethodType.methodType(boolean.class, Object.class));
            MethodHandle has = lookup
                    .findVirtual(config, "contains", MethodType.methodType(boolean.class, BlockState.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, BlockState.class));
            // getConfig goes last, because the early return in setUp checks only that field.
            retroGen = retro;
            contains = has;
            getConfig = get;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ga2Log.get("Compat").warn(
                    "Block Swap config -> not readable, section writes block by block ({})", e.toString());
            return false;
        }
        // The reader is registered only after every handle is set, so swaps never sees a null
        // handle.
        SectionWrites.register(BlockSwapSections::swaps);
        return true;
    }

    /** Whether the configuration has something to swap in {@code state}. */
    private static boolean swaps(BlockState state) {
        try {
            Object config = (Object) getConfig.invokeExact(false);
            // With no config, or with retroGen on, no block state counts as swapped, and the
            // section is written all at once.
            return config != null && !(boolean) retroGen.invokeExact(config)
                    && (boolean) contains.invokeExact(config, state);
        } catch (Throwable t) {
            // A failure here is rethrown, not read as "no swap", so a section is never written all
            // at once on a guess.
            throw Reflect.unchecked(t);
        }
    }
}
