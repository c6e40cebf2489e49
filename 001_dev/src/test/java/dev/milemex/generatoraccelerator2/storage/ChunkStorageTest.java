/*
 * Runs a chunk round trip inside a MixinTestHost with every storage mixin merged and the main
 * plugin deciding their hooks. The scenario builds a small ServerLevel whose only registry is a
 * two-entry biome registry, fills a chunk, and saves it once. It then prepares the load ahead,
 * reads the chunk back and compares it position by position, prepares the save ahead, and saves
 * again. The prepare steps must finish before the matching read or write so that the serializer
 * can take their results.
 */
package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.milemex.generatoraccelerator2.MixinTestHost;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;

/**
 * A full chunk saved through ChunkSerializer.write, read back through ChunkSerializer.read and saved again, with the
 * storage mixins applied and their hooks decided by the main plugin: the tag decoded ahead and served to the read
 * (LoadPrep, ChunkSerializerReadMixin), the sections and tick lists encoded ahead and taken by the save (SavePrep,
 * ChunkSerializerMixin, ChunkSerializerTicksMixin); the chunk comes back the same and is saved as the same tag.
 */
class ChunkStorageTest {

    /**
     * Simple class names; the test prefixes each with the storage mixin package before handing
     * them to the host.
     */
    private static final String[] STORAGE = {"ChunkSerializerAccessor", "ChunkSerializerCodecInspectMixin",
            "ChunkSerializerMixin", "ChunkSerializerOffsetsMixin", "ChunkSerializerReadMixin", "ChunkSerializerTicksMixin",
            "HeightmapPrimeInspectMixin", "LevelChunkSectionAccessor", "LevelChunkTicksPrepMixin", "ListTagInvoker",
            "PaletteCodecInspectMixin", "PalettedContainerPackMixin", "PalettedContainerPrepMixin",
            "PalettedContainerUnpackInvoker", "ProtoChunkTicksPrepMixin"};

    static final class Scenario {
        static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);
        /**
         * Both biomes go into BIOMES, so the chunk's biome containers and the serializer resolve
         * them through the same registry.
         */
        static final Holder<Biome> PLAINS = BIOMES.register(
                ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:plains")), new Biome(null));
        static final Holder<Biome> DESERT = BIOMES.register(
                ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:desert")), new Biome(null));

        /**
         * Gives SavePrep.start a chunk holder whose FULL future already holds the chunk, so no
         * chunk map is needed.
         */
        static final class Holder1 extends ChunkHolder {
            Holder1(LevelChunk chunk) {
                super(chunk.getPos(), 33);
                completeFuture(ChunkStatus.FULL, chunk);
            }
        }

        static ServerLevel level() {
            MinecraftServer server = new MinecraftServer(new RegistryAccess() {
                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                    // Compared by identity after the cast; only the biome lookup is answered, and
                    // every other registry comes back empty.
                    return (Object) key == Registries.BIOME ? Optional.of((Registry<E>) BIOMES) : Optional.empty();
                }
            }, false);
            DensityFunction zero = DensityFunctions.constant(0);
            // Every router entry is the constant zero function.
            NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
            NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(0, 32, 1, 2),
                    Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                    false, true, false, false);
            return new ServerLevel(server, () -> 100L, Level.OVERWORLD,
                    new LevelStem(Holder.direct(new DimensionType(0, 32)), new NoiseBasedChunkGenerator(
                            new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings))),
                    RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()), 1L, false);
        }

        /** Two sections of stone, dirt and water over a desert patch, a block tick due in 5 ticks, two marks to post-process. */
        static LevelChunk chunk(ServerLevel level) {
            ProtoChunk proto = new ProtoChunk(new ChunkPos(3, 4), UpgradeData.EMPTY, level, BIOMES, null);
            // Steps of 3 over 8192 indices cover two 16-high sections, since y = i >> 8 runs from
            // 0 to 31. Blocks go at chunk (3, 4), which spans x 48..63 and z 64..79. For example,
            // i = 21 gives x 53, y 0, z 65 and is dirt because 21 % 7 == 0. i = 33 is water, and i
            // = 77 is dirt because the 7 test wins.
            for (int i = 0; i < 8192; i += 3) {
                proto.setBlockState(new BlockPos(48 + (i & 15), i >> 8, 64 + ((i >> 4) & 15)), i % 7 == 0 ? Blocks.DIRT.defaultBlockState()
                        : i % 11 == 0 ? Blocks.WATER.defaultBlockState() : Blocks.STONE.defaultBlockState(), 0);
            }
            LevelChunk chunk = new LevelChunk(level, proto, null);
            ((PalettedContainer<Holder<Biome>>) chunk.getSection(1).getBiomes()).set(1, 2, 3, DESERT);
            // The tick is kept on the chunk's block tick list, which the save writes and SavePrep
            // encodes ahead.
            chunk.getBlockTicks().schedule(new ScheduledTick<>(Blocks.DIRT, new BlockPos(50, 7, 66), 105L, TickPriority.HIGH, 0));
            chunk.markPosForPostprocessing(new BlockPos(49, 20, 70));
            chunk.markPosForPostprocessing(new BlockPos(51, 3, 65));
            chunk.markUnsaved();
            return chunk;
        }

        /**
         * The chunk saved, read back and saved again, the second time with its sections and tick lists encoded ahead.
         */
        static void savedReadBackAndSavedAgain() throws Exception {
            ServerLevel level = level();
            LevelChunk chunk = chunk(level);
            // This first save runs without any prepared work, and its tag is the reference for the
            // final comparison.
            CompoundTag tag = ChunkSerializer.write(level, chunk);

            // The counters are global and may already hold counts, so only the change across this
            // read is checked.
            long prepared = LoadPrep.TAKEN.sum();
            // The tag is decoded ahead here, before the read, so that the read takes the prepared
            // parts instead of decoding them again.
            LoadPrep.prepare(level, chunk.getPos(), tag);
            ProtoChunk read = ChunkSerializer.read(level, null, new RegionStorageInfo("world", Level.OVERWORLD, "chunk"), chunk.getPos(), tag);
            // each section's block states, biomes and the section itself, and the block ticks, came from the prepared tag
            assertEquals(prepared + 7, LoadPrep.TAKEN.sum());
            // Reading a full chunk gives an ImposterProtoChunk; the wrapped LevelChunk holds the
            // sections to compare.
            LevelChunk back = ((ImposterProtoChunk) read).getWrapped();
            for (int s = 0; s < 2; s++) {
                LevelChunkSection was = chunk.getSection(s), is = back.getSection(s);
                // i covers all 4096 positions as x = i & 15, z = (i >> 4) & 15 and y = i >> 8.
                // assertSame holds because a block's default state is a single shared instance.
                for (int i = 0; i < 4096; i++) {
                    assertSame(was.getBlockState(i & 15, i >> 8, (i >> 4) & 15), is.getBlockState(i & 15, i >> 8, (i >> 4) & 15));
                }
                // The biome grid is 4x4x4 per section. The desert cell set at (1, 2, 3) in section
                // 1 is i = 1 + 3*4 + 2*16 = 45.
                for (int i = 0; i < 64; i++) {
                    assertSame(was.getNoiseBiome(i & 3, i >> 4, (i >> 2) & 3), is.getNoiseBiome(i & 3, i >> 4, (i >> 2) & 3));
                }
            }

            // Marked unsaved again, as the original chunk was before its first write.
            back.markUnsaved();
            long taken = SavePrep.TAKEN.sum(), ticksTaken = SavePrep.TICKS_TAKEN.sum();
            // Blocks for up to five seconds until the ahead-of-time encoding completes; get throws
            // if it fails or times out. The write that follows can then take the result.
            SavePrep.start(level, new Holder1(back)).get(5, TimeUnit.SECONDS);
            CompoundTag again = ChunkSerializer.write(level, back);
            // both containers of each section and both tick lists were encoded ahead and taken by the save
            assertEquals(taken + 4, SavePrep.TAKEN.sum());
            // Two sections times two containers give the 4 above, and the block and fluid tick
            // lists give these 2.
            assertEquals(ticksTaken + 2, SavePrep.TICKS_TAKEN.sum());
            // CompoundTag equality compares contents, so the prepared save must produce exactly
            // the tag of the plain first save.
            assertEquals(tag, again);
        }
    }

    @Test
    void aChunkSavedAndReadBackIsTheSameAndSavedAgainUnchanged() throws Throwable {
        String[] mixins = new String[STORAGE.length];
        // Each entry gets the storage mixin package, so the host can find the mixin classes by
        // their full names.
        for (int i = 0; i < mixins.length; i++) mixins[i] = "dev.milemex.generatoraccelerator2.mixin.storage." + STORAGE[i];
        // The scenario runs in the host, where the game classes carry the merged mixins and the
        // plugin's choices.
        MixinTestHost.call(Scenario.class, "savedReadBackAndSavedAgain", MixinTestHost.PLUGIN, mixins);
    }
}
