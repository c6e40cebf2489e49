package dev.milemex.generatoraccelerator2.storage;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;

/**
 * Registered predicates telling whether a loaded chunk tag may be edited before it is read.
 *
 * <p>When any of them matches, {@link LoadPrep} keeps copies of the section tags and only uses
 * a prepared part if its tag is unchanged.
 */
public final class LoadTagEdits {
    private LoadTagEdits() {
    }

    /**
     * Copy-on-write array: readers iterate a snapshot without locking, while register is
     * synchronized so concurrent additions are not lost.
     */
    private static volatile Predicate<CompoundTag>[] edits = new Predicate[0];

    /** A predicate must answer for any tag. */
    public static synchronized void register(Predicate<CompoundTag> edits) {
        // Grows the array by one each time, e.g. two registered predicates make a length-3 array
        // on the third call.
        Predicate<CompoundTag>[] next = Arrays.copyOf(LoadTagEdits.edits, LoadTagEdits.edits.length + 1);
        next[next.length - 1] = edits;
        LoadTagEdits.edits = next;
    }

    public static boolean any(CompoundTag chunk) {
        // Short-circuits on the first matching predicate; with none registered the result is
        // always false.
        for (Predicate<CompoundTag> p : edits)
            if (p.test(chunk))
                return true;
        return false;
    }
}
