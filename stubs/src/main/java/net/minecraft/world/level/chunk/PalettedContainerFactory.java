// Stand-in for Minecraft's PalettedContainerFactory: only the members this project calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** What a level's sections are made with: the strategies, default values and codecs of block states and biomes. */
public record PalettedContainerFactory(
        Strategy<BlockState> blockStatesStrategy,
        BlockState defaultBlockState,
        Codec<PalettedContainer<BlockState>> blockStatesContainerCodec,
        Strategy<Holder<Biome>> biomeStrategy,
        Holder<Biome> defaultBiome,
        Codec<PalettedContainerRO<Holder<Biome>>> biomeContainerCodec) {

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(defaultBlockState, blockStatesStrategy);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(defaultBiome, biomeStrategy);
    }
}
