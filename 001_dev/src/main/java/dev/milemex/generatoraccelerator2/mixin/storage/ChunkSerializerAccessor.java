package dev.milemex.generatoraccelerator2.mixin.storage;

import com.mojang.serialization.Codec;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import net.minecraft.class_2852;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the block-state codec and the biome codec factory.
 */
@Mixin(class_2852.class)
public interface ChunkSerializerAccessor {
    /**
     * Static accessor stub; Mixin replaces the body, so the throw only runs if the mixin was not
     * applied.
     */
    @Accessor("field_34576")
    static Codec<class_2841<class_2680>> ga2$blockStateCodec() {
        throw new AssertionError();
    }

    /**
     * Invoker for the static biome codec factory; each call builds a new codec for the given
     * registry.
     */
    @Invoker("method_39036")
    static Codec<class_7522<class_6880<class_1959>>> ga2$makeBiomeCodec(class_2378<class_1959> biomeRegistry) {
        throw new AssertionError();
    }
}
