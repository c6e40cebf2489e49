/*
 * Answers the jigsaw-block lookup with a list built by JigsawBlocks from the template's only
 * palette when the template has exactly one palette and every check passes; otherwise the
 * injection returns without cancelling and the original lookup runs. A sampled call also re-runs
 * the original lookup under a thread-local guard to compare the two lists, but the built list is
 * returned either way.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.structure.JigsawBlocks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3492;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves {@code method_15165} for single-palette templates from {@link JigsawBlocks} when its
 * preconditions hold and the hook is allowed. Sampled calls are checked against the vanilla
 * result through {@link VerifyCounter}.
 */
@Mixin(value = class_3499.class, priority = 5000)
public abstract class StructureTemplateMixin {

    @Unique
    private static final HookTargets.Hook GA2_HOOK = HookTargets.hook("structures.jigsawBlocks");

    @Unique
    private static final VerifyCounter GA2_VERIFY = new VerifyCounter("jigsaw");

    /** Set while the vanilla result is computed for verification, so the call is not intercepted. */
    @Unique
    private static final ThreadLocal<Boolean> GA2_VANILLA = new ThreadLocal<>();

    /**
     * All palettes of the template; the fast path reads only index 0, so it is taken only when
     * this list holds exactly one entry.
     */
    @Shadow
    @Final
    private List<class_3499.class_5162> field_15586;

    @Inject(method = "method_15165(Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Lnet/minecraft/class_2248;Z)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;", at = @At("HEAD"), cancellable = true)
    private void ga2$cachedJigsaws(class_2338 startPos, class_3492 settings, class_2248 targetBlock, boolean inheritRotation, CallbackInfoReturnable<ObjectArrayList<class_3499.class_3501>> cir) {
        // The verification call below re-enters this injection with the flag set and falls through
        // to the original body, so the comparison is made against real vanilla output rather than
        // against this injection's own result.
        if (GA2_VERIFY.enabled() && GA2_VANILLA.get() != null) {
            return;
        }
        if (field_15586.size() != 1 || !JigsawBlocks.applies(
                targetBlock, inheritRotation, settings, ((StructurePlaceSettingsAccessor) settings).ga2$random())
                || !GA2_HOOK.allowed()) {
            return;
        }
        ObjectArrayList<class_3499.class_3501> jigsaws = JigsawBlocks.filter(
                field_15586.get(0), startPos, settings.method_15113());
        if (GA2_VERIFY.sample()) {
            // The flag must be set before the nested call, because that call enters this same
            // injection at its head.
            GA2_VANILLA.set(Boolean.TRUE);
            try {
                ObjectArrayList<class_3499.class_3501> vanilla =
                        ((class_3499) (Object) this).method_15165(startPos, settings, targetBlock, inheritRotation);
                GA2_VERIFY.result(vanilla.equals(jigsaws), startPos + " " + settings.method_15113(), vanilla, jigsaws);
            } finally {
                // Removing the flag in finally puts later calls on this thread back on the fast
                // path, even if the vanilla call throws.
                GA2_VANILLA.remove();
            }
        }
        // Cancels the original body; the filtered list is returned even when the sampled
        // comparison reported a mismatch.
        cir.setReturnValue(jigsaws);
    }
}
