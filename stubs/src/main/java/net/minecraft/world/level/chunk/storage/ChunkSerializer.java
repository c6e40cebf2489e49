// Stand-in for Minecraft's ChunkSerializer (the chunk tag reader and writer of the versions before SerializableChunkData): only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.status.ChunkType;

public final class ChunkSerializer {
    /** The codec of a section's block states. */
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
            BlockState.CODEC, Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY), Blocks.AIR.defaultBlockState());

    private ChunkSerializer() {}

    /** The codec of a section's biomes of this registry, plains where none is given. */
    private static Codec<PalettedContainerRO<Holder<Biome>>> makeBiomeCodec(Registry<Biome> biomes) {
        return PalettedContainer.codecRO(biomes.holderByNameCodec(), Strategy.createForBiomes(biomes.asHolderIdMap()), biomes.getOrThrow(Biomes.PLAINS));
    }

    /** Each section's post-processing offsets as a list of short tags, in section order (an empty list for none). */
    public static net.minecraft.nbt.ListTag packOffsets(it.unimi.dsi.fastutil.shorts.ShortList[] lists) {
        net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
        for (it.unimi.dsi.fastutil.shorts.ShortList list : lists) {
            net.minecraft.nbt.ListTag section = new net.minecraft.nbt.ListTag();
            if (list != null) for (int i = 0; i < list.size(); i++) section.add(net.minecraft.nbt.ShortTag.valueOf(list.getShort(i)));
            out.add(section);
        }
        return out;
    }

    /** A tag saved at the full status holds a level chunk; any other tag a proto chunk. */
    public static ChunkType getChunkTypeFromTag(@Nullable CompoundTag tag) {
        return tag != null && "minecraft:full".equals(tag.getStringOr("Status", ""))
                ? ChunkType.LEVELCHUNK : ChunkType.PROTOCHUNK;
    }
}
