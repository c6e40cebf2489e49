package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.LoadPrep;

import net.minecraft.class_2826;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@code LevelChunkSection}'s section counts to {@link LoadPrep}. */
@Mixin(class_2826.class)
public interface LevelChunkSectionAccessor
        extends LoadPrep.LevelChunkSectionCounts {

    /**
     * These setters are not generated; LoadPrep only reads the counts.
     */
    @Override
    @Accessor("field_12877")
    short ga2$nonEmptyBlockCount();

    @Override
    @Accessor("field_12882")
    short ga2$tickingBlockCount();

    @Override
    @Accessor("field_12881")
    short ga2$tickingFluidCount();
}
