/*
 * Mixin accessor interface that lets other code cast a CappedProcessor to this type and read its
 * private delegate processor and limit provider.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.structure.templatesystem.CappedProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a capped processor's delegate and limit.
 */
@Mixin(value = CappedProcessor.class, priority = 5000)
public interface CappedProcessorAccessor {
    /**
     * Returns the processor the cap wraps.
     */
    @Accessor("delegate") StructureProcessor ga2$delegate();

    /**
     * Returns the provider for how many blocks the cap allows.
     */
    @Accessor("limit") IntProvider ga2$limit();
}
