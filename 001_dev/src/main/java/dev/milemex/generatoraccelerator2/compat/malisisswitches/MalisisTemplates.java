/*
 * Adds link restoring to GA2's template placement. register adds restore as a return step of
 * TemplatePlacement and registers ready as the check for structures.templateClip. ready passes
 * only if the fingerprints match and the merged $restoreStructureLinks handler resolves on
 * StructureTemplate. Until then restore returns the block list untouched. Once ready, restore
 * calls that handler with a callback holding the current list and returns whatever list the
 * callback holds afterwards.
 */
package dev.milemex.generatoraccelerator2.compat.malisisswitches;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Runs Malisis Switches' link restoring after GA2 has placed a template's blocks. */
public final class MalisisTemplates {

    /**
     * Written by ready and read by restore; volatile makes a handle set on one thread visible to
     * placement running on another.
     */
    private static volatile MethodHandle restore;

    private MalisisTemplates() {}

    public static void register() {
        TemplatePlacement.addReturnStep(MalisisTemplates::restore);
        CompatAdapters.register("structures.templateClip", MalisisSwitchesMixins.TEMPLATE, MalisisTemplates::ready);
    }

    private static boolean ready() {
        // Checks the fingerprints first, so an unknown version never resolves or calls the
        // handler.
        if (!MalisisSwitchesMixins.codeKnown()) return false;
        restore = Reflect.mergedMethod(StructureTemplate.class, "$restoreStructureLinks", true, void.class,
            ServerLevelAccessor.class, BlockPos.class, BlockPos.class, StructurePlaceSettings.class,
            List.class, StructureTemplate.class, CallbackInfoReturnable.class);
        // A handler that fails to resolve leaves restore null, which makes the check fail and
        // turns every restore call into a pass-through.
        return restore != null;
    }

    private static List<StructureTemplate.StructureBlockInfo> restore(ServerLevelAccessor level, BlockPos pos,
                                                                      BlockPos size, StructurePlaceSettings settings,
                                                                      List<StructureTemplate.StructureBlockInfo> blocks,
                                                                      StructureTemplate template,
                                                                      List<StructureTemplate.StructureBlockInfo> result) {
        // Reads the volatile field once, so the null check and the call use the same handle.
        MethodHandle h = restore;
        if (h == null) return result;
        CallbackInfoReturnable<List<StructureTemplate.StructureBlockInfo>> cir =
            new CallbackInfoReturnable<>("processBlockInfos", true, result);
        try {
            // invokeExact needs the call-site type to equal the handle's type exactly: the seven
            // argument types requested in ready and a void return, which is why the result is not
            // assigned.
            h.invokeExact(level, pos, size, settings, blocks, template, cir);
        } catch (Throwable t) {
            // Any Throwable from the handler is rethrown unchecked, so placement does not go on
            // with a partial restore.
            throw Reflect.unchecked(t);
        }
        // Equals result unless the handler set a new return value on the callback.
        return cir.getReturnValue();
    }
}
