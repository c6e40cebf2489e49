/*
 * Keeps derived jigsaw lists on each StructureTemplate and routes getJigsaws through JigsawLists.
 * JigsawLists reads and writes the per-template field through the JigsawLists.Template getter and
 * setter. Calls to load and fillFromWorld clear that field before and after they run, so no list
 * built from earlier block data outlives a reload. getJigsaws is wrapped so JigsawLists.get
 * receives the template, position, rotation and a fallback into the original method.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.structure.JigsawLists;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores each {@link net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate}'s derived jigsaw lists in a field,
 * forgotten whenever the template is loaded or filled from the world, and serves {@code getJigsaws} from them.
 */
@Mixin(StructureTemplate.class)
public abstract class StructureTemplateJigsawsMixin implements JigsawLists.Template {

    /**
     * Volatile, so an array stored by one thread is visible to any other thread that reads the
     * template afterwards.
     */
    @Unique
    private volatile List<?>[] ga2$jigsawLists;

    @Override
    public List<?>[] ga2$jigsawLists() {
        return ga2$jigsawLists;
    }

    @Override
    public void ga2$jigsawLists(final List<?>[] jigsaws) {
        this.ga2$jigsawLists = jigsaws;
    }

    @Inject(
            method = {
                    "load(Lnet/minecraft/core/HolderGetter;Lnet/minecraft/nbt/CompoundTag;)V",
                    "fillFromWorld(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Vec3i;ZLjava/util/List;)V"
            },
            at = {@At("HEAD"), @At("RETURN")})
    private void ga2$palettesMade(final CallbackInfo ci) {
        // This runs at both HEAD and RETURN, so lists computed while the palettes are being
        // rebuilt are discarded once the rebuild ends.
        JigsawLists.forget(this);
    }

    /** Hands {@code getJigsaws} to {@link JigsawLists#get}, whose original takes the template first. */
    @WrapMethod(method = "getJigsaws(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Rotation;)Ljava/util/List;")
    private List<StructureTemplate.JigsawBlockInfo> ga2$keptJigsaws(final BlockPos pos, final Rotation rotation,
            final Operation<List<StructureTemplate.JigsawBlockInfo>> original) {
        // The fallback gets an argument array with the template at index 0, so indexes 1 and 2
        // hold the position and rotation passed to the original getJigsaws.
        return JigsawLists.get((StructureTemplate) (Object) this, pos, rotation, args -> original.call(args[1], args[2]));
    }
}
