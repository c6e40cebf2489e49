/*
 * Answers contains for direct holder sets from a lazily built DirectSets bit array keyed by the
 * holder's resource key, and otherwise from a lazily built Set copy of the contents. The fast path
 * needs a mode other than OFF, an allowed hook, a holder whose class is exactly Holder.Reference
 * (not a subclass) and a non-null key. A VANILLA array or an ASK answer falls through to the set.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.DirectSets;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Answers {@code contains} from a bit set keyed by resource key where possible,
 * falling back to the vanilla set lookup otherwise.
 */
@Mixin(value = HolderSet.Direct.class, priority = 5000)
public abstract class DirectSetMixin<T> {

    @Shadow
    @Final
    private List<Holder<T>> contents;

    @Shadow
    private Set<Holder<T>> contentsSet;

    /**
     * Volatile so a bit array built on one thread is seen whole by others; two threads may both
     * build one, and the later write stays.
     */
    @Unique
    private volatile long[] ga2$bits;

    @Unique
    private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("tags.directSets");

    @Unique
    private boolean ga2$contains(Holder<T> holder) {
        if (DirectSets.MODE != DirectSets.OFF
                && holder != null
                && holder.getClass() == Holder.Reference.class
                && GA2$HOOK.allowed()) {
            ResourceKey<?> key = ((DirectSets.Keyed) holder).ga2$keyOrNull();

            if (key != null) {
                long[] bits = ga2$bits;

                if (bits == null) ga2$bits = bits = DirectSets.bits(contents);

                if (bits != DirectSets.VANILLA) {
                    // 1 = contained, 2 = undecided, anything else = not contained
                    int answer = DirectSets.answer(DirectSets.MODE, bits, key);

                    if (answer != DirectSets.ASK) return answer == DirectSets.YES;
                }
            }
        }

        if (contentsSet == null) contentsSet = Set.copyOf(contents);

        return contentsSet.contains(holder);
    }

}
