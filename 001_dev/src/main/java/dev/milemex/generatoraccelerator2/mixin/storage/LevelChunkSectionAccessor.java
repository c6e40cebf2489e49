/*
 * Mixin implements these getters on LevelChunkSection, so LoadPrep's counts interface can read the
 * section's stored non-empty, ticking-block and ticking-fluid counts without reflection.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.LoadPrep;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@code LevelChunkSection}'s section counts to {@link LoadPrep}. */
@Mixin(LevelChunkSection.class)
public interface LevelChunkSectionAccessor
        extends LoadPrep.LevelChunkSectionCounts {

    /**
     * Each getter returns the stored short field as it is.
     */
    @Override
    @Accessor("nonEmptyBlockCount")
    short ga2$nonEmptyBlockCount();

    @Override
    @Accessor("tickingBlockCount")
    short ga2$tickingBlockCount();

    @Override
    @Accessor("tickingFluidCount")
    short ga2$tickingFluidCount();
}
