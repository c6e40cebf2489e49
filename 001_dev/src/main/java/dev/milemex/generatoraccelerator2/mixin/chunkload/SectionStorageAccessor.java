package dev.milemex.generatoraccelerator2.mixin.chunkload;

import net.minecraft.class_4180;
import net.minecraft.class_9172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the section storage's simple region storage.
 */
@Mixin(class_4180.class)
public interface SectionStorageAccessor {

    @Accessor("field_48759")
    class_9172 ga2$simpleRegionStorage();
}
