package dev.milemex.generatoraccelerator2.compat.blockswap;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.storage.LoadTagEdits;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Block Swap repairs missing block ids in saved chunks through its
 * {@code MixinChunkSerializer}. A chunk holding a block name Block Swap would
 * remap is read the careful way, so that repair still runs.
 *
 * <p>GA2 asks Block Swap's own config for its remapper table rather than copying it.
 */
public final class BlockSwapLoads {

    /** The config Block Swap reads its missing-block remappings from. */
    private static final String CONFIG =
            "corgitaco.blockswap.config.MissingBlockIDsConfig";

    @Nullable private static MethodHandle getConfig; // (boolean)Object
    @Nullable private static MethodHandle idRemapper; // (Object)Map

    private BlockSwapLoads() {}

    /** Registers the repair with the loader and the mixin with the compatibilities. */
    public static void register() {
        LoadTagEdits.register(BlockSwapLoads::repairs);
        CompatAdapters.register("storage.loadPrepUnchanged",
                BlockSwapMixins.SERIALIZER, BlockSwapLoads::setUp);
    }

    /* Block Swap owns the table; GA2 asks it rather than copying it. */
    private static synchronized boolean setUp() {
        // A set getConfig means both handles are ready, since getConfig is assigned last.
        if (getConfig != null) return true;
        Class<?> config = Reflect.type(CONFIG);
        if (config == null) return false;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle remapper = lookup
                    .findVirtual(config, "idRemapper", MethodType.methodType(Map.class))
                    .asType(MethodType.methodType(Map.class, Object.class));
            MethodHandle get = lookup
                    .findStatic(config, "getConfig", MethodType.methodType(config, boolean.class))
                    .asType(MethodType.methodType(Object.class, boolean.class));
            // Both handles are assigned only after both lookups succeed, so a failed lookup leaves
            // neither set and a later call tries again.
            idRemapper = remapper;
            getConfig = get;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Whether any palette entry holds a name Block Swap would rewrite. */
    static boolean repairs(CompoundTag chunk) {
        Map<?, ?> remap = remapper();
        // If the remapper can't be read, every chunk is reported as repaired, so Block Swap's
        // repair is never skipped.
        if (remap == null) return true; // cannot ask, so take the careful way
        // An empty table can rewrite nothing, so the palettes need not be walked.
        if (remap.isEmpty()) return false;
        // A chunk without sections gives an empty list, so the loops run zero times and it reads
        // as unchanged.
        ListTag sections = chunk.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            ListTag palette = sections.getCompoundOrEmpty(i).getCompoundOrEmpty("block_states")
                    .getListOrEmpty("palette");
            for (int j = 0; j < palette.size(); j++) {
                // One matching name is enough; the rest of the chunk is not scanned.
                if (remap.containsKey(palette.getCompoundOrEmpty(j).getStringOr("Name", ""))) return true;
            }
        }
        return false;
    }

    /** Block Swap's own remapper, or null when it cannot be asked. */
    @Nullable
    private static Map<?, ?> remapper() {
        // A failed setUp is retried on every call, so if the config class appears later it is
        // picked up.
        if (getConfig == null && !setUp()) return null;
        try {
            // The casts match the handle types given to asType, which invokeExact requires.
            Object config = (Object) getConfig.invokeExact(false);
            return config == null ? null : (Map<?, ?>) idRemapper.invokeExact(config);
        } catch (Throwable t) {
            return null;
        }
    }
}
