/*
 * Exposes two private static members of the chunk serializer to the mod's own code: the
 * block-state paletted container codec, read like a field, and the biome codec factory, called
 * with a biome registry. Mixin replaces both bodies when it applies the interface, so the thrown
 * AssertionError only surfaces if these are called without the mixin applied.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the block-state codec and the biome codec factory.
 */
@Mixin(ChunkSerializer.class)
public interface ChunkSerializerAccessor {
    @Accessor("BLOCK_STATE_CODEC")
    static Codec<PalettedContainer<BlockState>> ga2$blockStateCodec() {
        throw new AssertionError();
    }

    @Invoker("makeBiomeCodec")
    static Codec<PalettedContainerRO<Holder<Biome>>> ga2$makeBiomeCodec(Registry<Biome> biomeRegistry) {
        throw new AssertionError();
    }
}
