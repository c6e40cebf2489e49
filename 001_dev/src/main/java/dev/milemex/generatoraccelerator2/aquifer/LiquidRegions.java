package dev.milemex.generatoraccelerator2.aquifer;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.RandomState;

import org.slf4j.Logger;

/**
 * Better Caves' liquid regions for the aquifer fast path, read through
 * reflection. When they can't be read, the aquifer keeps vanilla's code.
 */
public final class LiquidRegions {

    /** A chunk's liquid altitude and per-column liquid blocks (index x * 16 + z). */
    public record Table(int altitude, BlockState[] blocks) {}

    /** Test seam: when set, tables come from here instead of Better Caves. */
    public static volatile java.util.function.Function<ChunkPos, Table> testTables;

    /** Better Caves' liquid region class, looked up by name. */
    private static final String REGIONS_CLASS =
            "com.yungnickyoung.minecraft.bettercaves.worldgen.liquidregion.LiquidRegions";
    /** Better Caves' accessor on the random state. */
    private static final String DUCK_METHOD = "bettercaves$getLiquidRegions";

    /** Regions object standing for the test tables. */
    private static final Object TEST = new Object();

    /** Layout of gpu()'s output: slot 0 the altitude, then one entry per column. */
    public static final int GPU_STRIDE = 257;      //!< slot 0 altitude, 1..256 columns
    /**
     * Integer.MIN_VALUE is used as the marker for "no regions" in the altitude slot.
     */
    public static final int GPU_NONE = 0x80000000; //!< altitude marker: no regions
    public static final int GPU_NULL = 255;        //!< column entry: no liquid
    /**
     * The flags sit above bit 7, so a state index below 255 keeps the low byte for itself.
     */
    public static final int GPU_SAME_WATER = 1 << 8;
    public static final int GPU_SAME_LAVA = 1 << 9;
    public static final int GPU_SAME_AIR = 1 << 10;

    /** Reflection is resolved once; on failure the handles stay null. */
    private static volatile boolean resolved;
    private static MethodHandle aquiferField;      //!< aquifer.(LiquidRegions) -> regions
    private static MethodHandle stateMethod;       //!< randomState.duckMethod() -> regions
    private static MethodHandle getOrCreate;       //!< regions.getOrCreateLiquidBlocksForChunk(ChunkPos) -> data
    private static MethodHandle altitudeOf, blocksOf; //!< CacheData accessors

    private LiquidRegions() {}

    /** True with test tables or when the liquid-region mixins are in use. */
    public static boolean active() {
        return testTables != null || MixinTargets.aquiferLiquidRegions();
    }

    private static void resolve() {
        // This is double-checked: the volatile flag skips the lock once resolution has run,
        // whether it succeeded or failed.
        if (!resolved) resolveLocked();
    }

    private static synchronized void resolveLocked() {
        if (resolved) return;
        try {
            Class<?> regions = Class.forName(REGIONS_CLASS, false, LiquidRegions.class.getClassLoader());
            Field field = null;
            // When more than one field has the regions type, the last one declared is used.
            for (Field f : Aquifer.NoiseBasedAquifer.class.getDeclaredFields()) {
                if (f.getType() == regions) field = f;
            }
            if (field == null) {
                throw new NoSuchFieldException("no field of " + REGIONS_CLASS
                        + " in NoiseBasedAquifer");
            }
            field.setAccessible(true);
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // The getter is adapted to Object(Aquifer) so that invokeExact in regionsOf matches
            // its call-site type exactly.
            aquiferField = lookup.unreflectGetter(field).asType(
                    MethodType.methodType(Object.class, Aquifer.class));
            stateMethod = MethodHandles.publicLookup().unreflect(
                    RandomState.class.getMethod(DUCK_METHOD)).asType(
                    MethodType.methodType(Object.class, RandomState.class));
            getOrCreate = MethodHandles.publicLookup().unreflect(
                    regions.getMethod("getOrCreateLiquidBlocksForChunk", ChunkPos.class))
                    .asType(MethodType.methodType(Object.class, Object.class, ChunkPos.class));
            Class<?> data = Class.forName(REGIONS_CLASS + "$CacheData", false,
                    LiquidRegions.class.getClassLoader());
            altitudeOf = MethodHandles.publicLookup()
                    .unreflect(data.getMethod("liquidAltitude"))
                    .asType(MethodType.methodType(int.class, Object.class));
            blocksOf = MethodHandles.publicLookup()
                    .unreflect(data.getMethod("liquidBlocks"))
                    .asType(MethodType.methodType(BlockState[][].class, Object.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // After any failure it is never retried, since resolved is still set in finally.
            LOGGER.warn("Better Caves' liquid regions not readable ({}) -> the aquifer keeps vanilla's code",
                    e.toString());
            // Only these two are cleared; usable() and the regionsOf methods test these, so a null
            // regions then keeps table() away from the other handles.
            aquiferField = null;
            stateMethod = null;
        } finally {
            resolved = true;
        }
    }

    /** True when the regions can be read. */
    public static boolean usable() {
        if (testTables != null) return true;
        resolve();
        return aquiferField != null;
    }

    /** The aquifer's liquid regions, or null when they can't be read. */
    public static @Nullable Object regionsOf(Aquifer aquifer) {
        if (testTables != null) return TEST;
        resolve();
        if (aquiferField == null) return null;
        try {
            // The (Object) cast is needed to make the invokeExact call-site type match the adapted
            // handle.
            return (Object) aquiferField.invokeExact(aquifer);
        } catch (Throwable t) {
            // Errors in Better Caves' code are rethrown unchecked rather than turning into a null
            // answer.
            throw new IllegalStateException(t);
        }
    }

    /** The random state's liquid regions, or null when they can't be read. */
    public static @Nullable Object regionsOf(RandomState state) {
        if (testTables != null) return TEST;
        resolve();
        if (stateMethod == null) return null;
        try {
            return (Object) stateMethod.invokeExact(state);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** The chunk's liquid table, or null without regions or data. */
    public static @Nullable Table table(@Nullable Object regions, int chunkX, int chunkZ) {
        if (regions == null) return null;
        if (regions == TEST) {
            // The volatile field is read once, so a reset racing this call makes it return null
            // instead of throwing a NullPointerException.
            java.util.function.Function<ChunkPos, Table> tables = testTables;
            return tables == null ? null : tables.apply(new ChunkPos(chunkX, chunkZ));
        }
        try {
            Object data = (Object) getOrCreate.invokeExact(regions, new ChunkPos(chunkX, chunkZ));
            if (data == null) return null;
            BlockState[][] columns = (BlockState[][]) blocksOf.invokeExact(data);
            // The table is flattened x-major, so column (3, 5) lands at index 53.
            BlockState[] blocks = new BlockState[256];
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) blocks[x * 16 + z] = columns[x][z];
            return new Table((int) altitudeOf.invokeExact(data), blocks);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** The state with the liquid region applied: unchanged when null or above the
     *  altitude, null for a column without liquid, else the state if it is the
     *  liquid's block and the liquid otherwise. */
    public static @Nullable BlockState apply(Table table, int x, int y, int z, @Nullable BlockState state) {
        // Blocks above the altitude keep their own state; y equal to the altitude still gets the
        // liquid applied.
        if (state == null || y > table.altitude()) return state;
        BlockState liquid = table.blocks()[(x & 15) * 16 + (z & 15)];
        if (liquid == null) return null;
        // A state of the liquid's own block, such as another fluid level, is kept unchanged.
        return state.is(liquid.getBlock()) ? state : liquid;
    }

    /** Packed form for the GPU, or null when a liquid isn't among the first 255
     *  states. Each column holds the liquid's state index plus the same-block
     *  flags against states 0 (air), 2 (water) and 3 (lava). */
    public static @Nullable int[] gpu(Table table, BlockState[] states) {
        int[] out = new int[GPU_STRIDE];
        out[0] = table.altitude();
        for (int col = 0; col < 256; col++) {
            BlockState liquid = table.blocks()[col];
            if (liquid == null) {
                out[1 + col] = GPU_NULL;
                continue;
            }
            int id = -1;
            // The match is by identity, so the liquid must be the very state instance found in the
            // states palette.
            for (int i = 0; i < states.length; i++) if (states[i] == liquid) { id = i; break; }
            // Index 255 is kept for GPU_NULL, so only indices 0 to 254 can be packed.
            if (id < 0 || id >= GPU_NULL) return null;
            int e = id;
            // This assumes the palette has at least four entries, since indices 0, 2 and 3 are
            // read.
            if (states[0].is(liquid.getBlock())) e |= GPU_SAME_AIR;
            if (states[2].is(liquid.getBlock())) e |= GPU_SAME_WATER;
            if (states[3].is(liquid.getBlock())) e |= GPU_SAME_LAVA;
            out[1 + col] = e;
        }
        return out;
    }

    private static final Logger LOGGER = Ga2Log.get("Aquifer");
}
