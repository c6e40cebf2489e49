// Stand-in for Minecraft's ChunkSerializer (the chunk tag reader and writer of the versions before SerializableChunkData): only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ProtoChunkTicks;

public final class ChunkSerializer {
    /** The codec of a section's block states. */
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
            BlockState.CODEC, Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY), Blocks.AIR.defaultBlockState());

    private ChunkSerializer() {}

    /**
     * The chunk saved in {@code tag}: its sections (empty where the tag holds none), status, block and fluid ticks and
     * post-processing marks, as a proto chunk, or a full chunk seen as one; its heightmaps primed from its blocks.
     */
    public static ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionStorageInfo, ChunkPos pos, CompoundTag tag) {
        // The POI manager and region storage info go unused in this stub. Minecraft checks each
        // loaded section against the POI manager.
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = makeBiomeCodec(biomes);
        PalettedContainerFactory containers = new PalettedContainerFactory(Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
                Blocks.AIR.defaultBlockState(), BLOCK_STATE_CODEC, Strategy.createForBiomes(biomes.asHolderIdMap()), biomes.getOrThrow(Biomes.PLAINS), biomeCodec);
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        ListTag sectionTags = tag.getListOrEmpty("sections");
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag section = sectionTags.getCompoundOrEmpty(i);
            int index = level.getSectionIndexFromSectionY(section.getByteOr("Y", (byte) 0));
            if (index < 0 || index >= sections.length) continue;
            PalettedContainer<BlockState> states = BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, section.getCompoundOrEmpty("block_states")).result().orElseThrow();
            PalettedContainerRO<Holder<Biome>> biomeData = biomeCodec.parse(NbtOps.INSTANCE, section.getCompoundOrEmpty("biomes")).result().orElseThrow();
            sections[index] = new LevelChunkSection(states, biomeData);
        }
        for (int i = 0; i < sections.length; i++) if (sections[i] == null) sections[i] = new LevelChunkSection(containers);
        ChunkAccess chunk;
        ProtoChunk read;
        if (getChunkTypeFromTag(tag) == ChunkType.LEVELCHUNK) {
            // This stub keeps the inhabited time fixed at 0 and loads no light, block entities or
            // entities. Minecraft reads these from the tag.
            LevelChunk levelChunk = new LevelChunk(level, pos, UpgradeData.EMPTY,
                    LevelChunkTicks.load(tag.getListOrEmpty("block_ticks"), id -> BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(id)), pos),
                    LevelChunkTicks.load(tag.getListOrEmpty("fluid_ticks"), id -> BuiltInRegistries.FLUID.getOptional(Identifier.tryParse(id)), pos),
                    0L, sections, null, null);
            chunk = levelChunk;
            read = new ImposterProtoChunk(levelChunk, true);
        } else {
            ProtoChunk protoChunk = new ProtoChunk(pos, UpgradeData.EMPTY, sections,
                    ProtoChunkTicks.load(tag.getListOrEmpty("block_ticks"), id -> BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(id)), pos),
                    ProtoChunkTicks.load(tag.getListOrEmpty("fluid_ticks"), id -> BuiltInRegistries.FLUID.getOptional(Identifier.tryParse(id)), pos),
                    level, containers, null);
            String status = tag.getStringOr("Status", "");
            for (ChunkStatus s : ChunkStatus.getStatusList()) if (status.equals("minecraft:" + s.getName())) protoChunk.setPersistedStatus(s);
            chunk = protoChunk;
            read = protoChunk;
        }
        ListTag marks = tag.getListOrEmpty("PostProcessing");
        for (int i = 0; i < marks.size() && i < sections.length; i++) {
            ShortArrayList offsets = new ShortArrayList();
            for (Tag mark : (ListTag) marks.get(i)) offsets.add(((ShortTag) mark).value());
            chunk.getPostProcessing()[i] = offsets;
        }
        // This stub primes every heightmap of the status from the blocks. Minecraft first takes
        // any heightmaps saved under the tag's Heightmaps key and primes only the ones missing.
        Heightmap.primeHeightmaps(chunk, chunk.getPersistedStatus().heightmapsAfter());
        return read;
    }

    /** The chunk's tag: status, each section's Y, block states and biomes, the block and fluid ticks, the post-processing marks. */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        // This stub writes no DataVersion, chunk position, inhabited time, heightmaps, light,
        // block entities or structures, all of which Minecraft saves alongside these keys.
        tag.putString("Status", "minecraft:" + chunk.getPersistedStatus().getName());
        Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = makeBiomeCodec(level.registryAccess().lookupOrThrow(Registries.BIOME));
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            LevelChunkSection section = chunk.getSection(i);
            CompoundTag sectionTag = new CompoundTag();
            sectionTag.put("Y", ByteTag.valueOf((byte) chunk.getSectionYFromSectionIndex(i)));
            sectionTag.put("block_states", BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, section.getStates()).result().orElseThrow());
            sectionTag.put("biomes", biomeCodec.encodeStart(NbtOps.INSTANCE, section.getBiomes()).result().orElseThrow());
            sections.add(sectionTag);
        }
        tag.put("sections", sections);
        saveTicks(level, tag, chunk.getTicksForSerialization());
        tag.put("PostProcessing", packOffsets(chunk.getPostProcessing()));
        return tag;
    }

    /** The block and fluid ticks, their delays counted from the level's game time. */
    private static void saveTicks(ServerLevel level, CompoundTag tag, ChunkAccess.TicksToSave ticks) {
        long gameTime = level.getGameTime();
        tag.put("block_ticks", ticks.blocks().save(gameTime, block -> BuiltInRegistries.BLOCK.getKey(block).toString()));
        tag.put("fluid_ticks", ticks.fluids().save(gameTime, fluid -> BuiltInRegistries.FLUID.getKey(fluid).toString()));
    }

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
