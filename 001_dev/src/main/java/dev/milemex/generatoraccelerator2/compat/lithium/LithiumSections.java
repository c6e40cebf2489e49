package dev.milemex.generatoraccelerator2.compat.lithium;

import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Access to Lithium's block counters on chunk sections: clearing the stored counts so Lithium
 * counts again, and calling Lithium's counter update after GA2's own block writes.
 */
public final class LithiumSections {

    private LithiumSections() {
    }

    @Nullable
    private static final MethodHandle CLEAR = clearer();

    @Nullable
    private static final MethodHandle TRACK = tracker();

    /**
     * One shared callback object is handed to every call. It is never cancelled here, so sharing
     * it is meant to be harmless.
     */
    private static final CallbackInfoReturnable<BlockState> INFO =
        new CallbackInfoReturnable<>("setBlockState", false);

    /** Whether Lithium's counter field was found. */
    static boolean tracked() {
        return CLEAR != null;
    }

    /** Whether Lithium's merged counter update handler was found. */
    static boolean trackerFound() {
        return TRACK != null;
    }

    /** Runs Lithium's counter update for a block write, with the state written and the one replaced. */
    public static void afterSwap(LevelChunkSection section, int x, int y, int z,
                                 BlockState state, boolean useLocks, BlockState old) {
        // Without the handler nothing is updated, and the counts may then be cleared through
        // forgetCounts instead.
        if (TRACK == null) {
            return;
        }
        try {
            // invokeExact needs the call site types to match the handle exactly, hence the raw
            // cast of INFO.
            TRACK.invokeExact(section, x, y, z, state, useLocks, (CallbackInfoReturnable) INFO, old);
        } catch (Throwable t) {
            throw Reflect.unchecked(t);
        }
    }

    /** Lithium's merged counter handler on sections, typed to take the section first. */
    @Nullable
    private static MethodHandle tracker() {
        // Looks up the merged handler by its name suffix as an instance method, with the exact
        // parameter list given in TRACKER_DESC.
        MethodHandle h = Reflect.mergedMethod(
            LevelChunkSection.class, "$updateFlagCounters", false, void.class,
            int.class, int.class, int.class, BlockState.class, boolean.class,
            CallbackInfoReturnable.class, BlockState.class);
        // Changes the receiver type to LevelChunkSection so that the invokeExact call in afterSwap
        // matches.
        return h == null ? null : h.asType(MethodType.methodType(void.class, LevelChunkSection.class,
            int.class, int.class, int.class, BlockState.class, boolean.class,
            CallbackInfoReturnable.class, BlockState.class));
    }

    /** Drops the section's stored counts so that Lithium counts the blocks again. */
    public static void forgetCounts(LevelChunkSection section) {
        if (CLEAR == null) {
            return;
        }
        try {
            // A null array stands for "not counted", and Lithium then counts the section again.
            // The cast fixes the type invokeExact expects.
            CLEAR.invokeExact(section, (short[]) null);
        } catch (Throwable t) {
            throw Reflect.unchecked(t);
        }
    }

    /**
     * Setter for Lithium's {@code countsByFlag} field, or null when the field is missing, static or
     * of another type.
     */
    @Nullable
    private static MethodHandle clearer() {
        try {
            Field f = LevelChunkSection.class.getDeclaredField("countsByFlag");
            // A static or retyped field would break the invokeExact call, so the setter is only
            // made for the expected instance field.
            if (f.getType() != short[].class || Modifier.isStatic(f.getModifiers())) {
                return null;
            }
            f.setAccessible(true);
            return MethodHandles.lookup().unreflectSetter(f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
