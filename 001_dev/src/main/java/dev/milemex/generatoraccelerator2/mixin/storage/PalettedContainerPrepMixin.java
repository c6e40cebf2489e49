/*
 * Gives each PalettedContainer one field holding a SavePrep.Prepared result, read and replaced
 * through the SavePrep.Slot getter and setter.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.SavePrep;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Holds the save prepass result of a paletted container. */
@Mixin(PalettedContainer.class)
public abstract class PalettedContainerPrepMixin implements SavePrep.Slot {

    /**
     * Volatile, so a write on one thread is visible to a later read on another.
     */
    @Unique
    private volatile SavePrep.Prepared ga2$prepared;

    @Override
    @Nullable
    public SavePrep.Prepared ga2$prepared() {
        return this.ga2$prepared;
    }

    @Override
    public void ga2$setPrepared(@Nullable SavePrep.Prepared prepared) {
        this.ga2$prepared = prepared;
    }
}
