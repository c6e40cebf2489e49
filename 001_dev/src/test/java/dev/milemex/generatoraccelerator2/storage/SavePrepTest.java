/*
 * Tests the save pre-encode. SavePrep.start takes a level and a chunk holder and returns a future;
 * when it finishes, each section's block-state and biome containers hold tags in their Slot
 * fields. SavePrep.take later hands each tag out once, and returns null when the container changed
 * after the pre-encode, which also raises CHANGED. The fixtures are a small ServerLevel whose
 * registry access resolves only the biome registry, a two-section ProtoChunk built from
 * SlotContainers, and a ChunkHolder already completed at FULL. The last test drives
 * SavePrep.Deferred directly to check how long an unload is re-queued before it gives up waiting.
 */
package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sections encoded ahead of a save by ChunkMapSavePrepMixin's SavePrep.start, taken by ChunkSerializerMixin's SavePrep.take. */
class SavePrepTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /**
     * One biome registry is shared by every test. The level's registry access returns it for the
     * biome key, and the biome strategy and SectionCodec.biomes take their holder ids from it.
     */
    private static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);
    /**
     * PLAINS fills each biome container by default, and DESERT is set in one cell, so every biome
     * container holds two palette entries rather than one.
     */
    private static final Holder<Biome> PLAINS = BIOMES.register(
            ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:plains")), new Biome(null));
    private static final Holder<Biome> DESERT = BIOMES.register(
            ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:desert")), new Biome(null));

    /**
     * Records the three hooks SavePrep relies on as carrying no foreign mixins, as the mixin
     * plugin would, before any test calls into SavePrep.
     */
    @BeforeAll
    static void hooksInspected() {
        for (String hook : List.of(HookTargets.STORAGE_PACK, HookTargets.STORAGE_SECTION_CODEC, "storage.savePrep")) {
            HookTargets.record(hook, List.of());
        }
    }

    /** PalettedContainerPrepMixin's part: a container holding its prepared tag. */
    private static final class SlotContainer<T> extends PalettedContainer<T> implements SavePrep.Slot {
        /**
         * Stays null until SavePrep stores a prepared tag; take reads it back through
         * ga2$prepared.
         */
        private SavePrep.Prepared prepared;

        SlotContainer(T value, Strategy<T> strategy) {
            super(value, strategy);
        }

        @Override public SavePrep.Prepared ga2$prepared() { return prepared; }
        @Override public void ga2$setPrepared(SavePrep.Prepared p) { prepared = p; }
    }

    /**
     * A holder at the chunk's position with level 33, whose FULL future is completed with the
     * given chunk as soon as it is built.
     */
    private static final class Holder1 extends ChunkHolder {
        Holder1(ChunkAccess chunk) {
            super(chunk.getPos(), 33);
            completeFuture(ChunkStatus.FULL, chunk);
        }
    }

    /**
     * Builds a minimal server level: a RegistryAccess that answers only the biome key, a noise
     * generator whose router is constant zero, and seed 1.
     */
    private static ServerLevel level() {
        MinecraftServer server = new MinecraftServer(new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                // The registry key is compared by identity, after a cast to Object because the two
                // key types differ. Every other registry lookup is empty.
                return (Object) key == Registries.BIOME ? Optional.of((Registry<E>) BIOMES) : Optional.empty();
            }
        }, false);
        DensityFunction zero = DensityFunctions.constant(0);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
        // The noise settings span y 0 to 32. With 16-block sections that is two sections, which
        // matches the two-section array the chunk is built from.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(0, 32, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                false, true, false, false);
        return new ServerLevel(server, () -> 100L, Level.OVERWORLD,
                new LevelStem(Holder.direct(new DimensionType(0, 32)), new NoiseBasedChunkGenerator(
                        new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings))),
                RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()), 1L, false);
    }

    /**
     * Marking the chunk unsaved gives start something to save. unsavedOrNot skips this mark, and
     * the second test relies on that to get no job.
     */
    private static ChunkAccess chunk(ServerLevel level) {
        ChunkAccess chunk = unsavedOrNot(level);
        chunk.markUnsaved();
        return chunk;
    }

    private static ChunkAccess unsavedOrNot(ServerLevel level) {
        Strategy<Holder<Biome>> biomes = Strategy.createForBiomes(BIOMES.asHolderIdMap());
        LevelChunkSection[] sections = new LevelChunkSection[2];
        for (int s = 0; s < sections.length; s++) {
            SlotContainer<BlockState> states = new SlotContainer<>(Blocks.AIR.defaultBlockState(), SectionCodec.BLOCK_STATES);
            SlotContainer<Holder<Biome>> biome = new SlotContainer<>(PLAINS, biomes);
            // The stride s + 3 sets every third index in section 0 and every fourth in section 1,
            // so the two sections differ. Index i maps to x = i & 15, z = (i >> 4) & 15, y = i >>
            // 8; for example, i = 259 gives x 3, z 0, y 1. Multiples of 7 become dirt, the other
            // visited cells become stone, and the rest stay air, so each palette holds three
            // states.
            for (int i = 0; i < 4096; i += s + 3) {
                states.set(i & 15, i >> 8, (i >> 4) & 15, i % 7 == 0 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState());
            }
            biome.set(1, 2, 3, DESERT);
            sections[s] = new LevelChunkSection(states, biome);
        }
        // The proto chunk's container factory uses the same SectionCodec.BLOCK_STATES strategy and
        // biome strategy as the sections, with air and plains as the defaults.
        ChunkAccess chunk = new ProtoChunk(new ChunkPos(3, 4), UpgradeData.EMPTY, sections, new ProtoChunkTicks<>(),
                new ProtoChunkTicks<>(), level, new PalettedContainerFactory(SectionCodec.BLOCK_STATES,
                        Blocks.AIR.defaultBlockState(), null, biomes, PLAINS, null), null);
        return chunk;
    }

    /**
     * For an unsaved chunk, start returns a job. Once it finishes, each tag that take hands out
     * must equal what SectionCodec encodes directly from the same container.
     */
    @Test
    void theSaveTakesTheTagsItWouldHaveEncoded() throws Exception {
        ServerLevel level = level();
        ChunkAccess chunk = chunk(level);
        CompletableFuture<Void> job = SavePrep.start(level, new Holder1(chunk));
        assertNotNull(job);
        // The bounded wait throws a TimeoutException after 5 seconds, so a stuck job fails the
        // test instead of hanging it.
        job.get(5, TimeUnit.SECONDS);
        for (LevelChunkSection section : chunk.getSections()) {
            PalettedContainer<BlockState> states = section.getStates();
            // getBiomes is cast to the full container type that take and SectionCodec.biomes are
            // called with here.
            PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>) section.getBiomes();
            assertEquals(SectionCodec.blockStates(states), SavePrep.take(states, () -> null));
            assertEquals(SectionCodec.biomes(biomes, BIOMES), SavePrep.take(biomes, () -> null));
            // a tag is handed out once
            assertNull(SavePrep.take(states, () -> null));
        }
    }

    @Test
    void aSectionChangedSinceIsEncodedBySaveAndAChunkWithNothingToSaveIsLeft() throws Exception {
        ServerLevel level = level();
        ChunkAccess chunk = chunk(level);
        SavePrep.start(level, new Holder1(chunk)).get(5, TimeUnit.SECONDS);
        PalettedContainer<BlockState> states = chunk.getSections()[0].getStates();
        // Setting one cell after the pre-encode makes its tag stale. take then returns null and
        // CHANGED grows by exactly one.
        states.set(0, 0, 0, Blocks.GRANITE.defaultBlockState());
        // CHANGED is summed across the whole run, so the test compares it against the value read
        // just before the change.
        long changed = SavePrep.CHANGED.sum();
        assertNull(SavePrep.take(states, () -> null));
        assertEquals(changed + 1, SavePrep.CHANGED.sum());

        // This chunk was never marked unsaved, so start returns null and no job is made.
        ChunkAccess saved = unsavedOrNot(level);
        assertNull(SavePrep.start(level, new Holder1(saved)));
    }

    @Test
    void anUnloadWaitsForThePreEncodeOnlySoLong() {
        ServerLevel level = level();
        ChunkAccess chunk = chunk(level);
        Holder1 holder = new Holder1(chunk);
        List<Runnable> deferred = new ArrayList<>();
        // The owner always allows a deferral and collects each deferred task in the list instead
        // of running it.
        SavePrep.Owner owner = new SavePrep.Owner() {
            @Override public boolean ga2$mayDefer() { return true; }
            @Override public void ga2$defer(Runnable task) { deferred.add(task); }
        };
        int[] ran = new int[1];
        CompletableFuture<Void> running = new CompletableFuture<>();
        // The unload counts its runs in ran[0]. The running future, which never completes on its
        // own, plays the pre-encode still in progress.
        SavePrep.Deferred unload = new SavePrep.Deferred(() -> ran[0]++, running, owner, holder);
        // Each of the first MAX_DEFERRALS runs only re-queues the unload through the owner, so the
        // list grows by one each time and the unload itself never runs.
        for (int i = 0; i < SavePrep.MAX_DEFERRALS; i++) {
            unload.run();
        }
        assertEquals(SavePrep.MAX_DEFERRALS, deferred.size());
        assertEquals(0, ran[0]);
        // the next try gives up waiting: the unload runs and the pre-encode is told to stop
        unload.run();
        assertEquals(1, ran[0]);
        // isDone holds whether the future was completed, cancelled or failed, so any way of ending
        // the pre-encode passes this check.
        assertTrue(running.isDone());
    }
}
