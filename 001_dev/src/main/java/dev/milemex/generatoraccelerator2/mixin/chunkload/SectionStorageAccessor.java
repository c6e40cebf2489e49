/*
 * Exposes SectionStorage's private simpleRegionStorage field through a generated getter, for code
 * that holds only the SectionStorage.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SectionStorage.class)
public interface SectionStorageAccessor {

    @Accessor("simpleRegionStorage")
    SimpleRegionStorage ga2$simpleRegionStorage();
}
