/*
 * Swaps the palette's block lookup map for a concurrent one after construction, and gives each
 * palette a fixed four-slot array exposed through JigsawBlocks.PaletteCache.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.JigsawBlocks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes each template palette safe for parallel jigsaw filtering by using a concurrent map
 * and holding the jigsaw candidate arrays per palette.
 */
@Mixin(StructureTemplate.Palette.class)
public abstract class StructureTemplatePaletteMixin implements JigsawBlocks.PaletteCache {
    /**
     * Allocated once per palette and never reassigned here, so every caller of ga2$jigsaws on the
     * same palette shares the same array.
     */
    @Unique
    private final Object[] ga2$jigsaws = new Object[4];

    @Shadow
    @Final
    @Mutable
    private Map<Block, List<StructureTemplate.StructureBlockInfo>> cache;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$concurrentCache(List<StructureTemplate.StructureBlockInfo> blocks, CallbackInfo ci) {
        cache = new ConcurrentHashMap<>();
    }

    @Override
    public Object[] ga2$jigsaws() {
        return ga2$jigsaws;
    }
}
