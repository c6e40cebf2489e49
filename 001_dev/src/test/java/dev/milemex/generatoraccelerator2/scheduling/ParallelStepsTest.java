/*
 * Drives ParallelSteps.features through StepThreads.runOnMailbox on ServerLevels built with
 * constant-zero density functions and single-biome ProtoChunks. The first test checks the
 * AreaLocks behaviour: a features step whose area overlaps one already running waits, while a
 * distant one runs alongside it. The other tests check when features returns null: always with
 * parallelFeatures turned off in the config unless some area is held, and whenever it is called
 * off the mailbox or inside StepThreads.vanilla. The last test checks that a step that throws
 * fails its future with a ReportedException and still leaves the locks idle.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;

/** The features step as ChunkStatusTasksMixin hands it to ParallelSteps, on a chunk mailbox as ChunkGenerationTaskMixin runs it. */
class ParallelStepsTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /**
     * One server is shared by every level built here. Its registry access answers every lookup
     * with empty, which is all the level construction below asks of it.
     */
    private static final MinecraftServer SERVER = new MinecraftServer(new RegistryAccess() {
        @Override
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.empty();
        }
    }, false);

    /**
     * Each call builds a new level, and AreaLocks.of is keyed by the level, so tests do not share
     * locks. The noise router takes the same constant-zero function in all fifteen slots, and the
     * random state uses seed 1.
     */
    private static ServerLevel level() {
        DensityFunction zero = DensityFunctions.constant(0);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                false, true, false, false);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings));
        return new ServerLevel(SERVER, () -> 0L, Level.OVERWORLD,
                new LevelStem(Holder.direct(new DimensionType(-64, 384)), generator),
                RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()), 1L, false);
    }

    /**
     * Each chunk gets its own biome mapper holding a single plains holder, which is also the
     * default biome. The block-state mapper is empty, with air as the default state.
     */
    private static ChunkAccess chunk(ServerLevel level, int x, int z) {
        IdMapper<Holder<Biome>> biomes = new IdMapper<>();
        Holder<Biome> plains = Holder.direct(new Biome(null));
        biomes.add(plains);
        PalettedContainerFactory containers = new PalettedContainerFactory(Strategy.createForBlockStates(new IdMapper<>()),
                Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null);
        return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, level, containers, null);
    }

    @Test
    void overlappingDecorationsWaitAndFarOnesRunAlongside() throws Exception {
        ServerLevel level = level();
        WorldGenContext ctx = new WorldGenContext(level, level.getChunkSource().getGenerator());
        ChunkAccess a = chunk(level, 0, 0), b = chunk(level, 1, 0), far = chunk(level, 10, 0);
        Map<ChunkPos, CountDownLatch> started = new ConcurrentHashMap<>();
        for (ChunkAccess c : List.of(a, b, far)) started.put(c.getPos(), new CountDownLatch(1));
        // Keeps a's step running until the test counts this down. Together with the started
        // latches, it fixes which chunk holds its area first.
        CountDownLatch holdA = new CountDownLatch(1);
        // the game's features step of each chunk: it marks its start, and a's takes until the test lets it go
        ChunkStep step = new ChunkStep(ChunkStatus.FEATURES, new ChunkDependencies(List.of(ChunkStatus.CARVERS)), 1,
                (c, s, cache, chunk) -> {
                    // Marks that this chunk's step body actually began, which lets the test tell
                    // "waiting for a lock" apart from "running".
                    started.get(chunk.getPos()).countDown();
                    if (chunk == a) {
                        try {
                            // The await result is ignored: after 10 s a's step goes on anyway, so
                            // a failed assertion cannot leave a worker blocked for good.
                            holdA.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    return CompletableFuture.completedFuture(chunk);
                });
        // The cache is centred on 0,0 with radius 12, so it spans -12..12 on both axes and covers
        // all three chunks, including far at x 10. Every holder in it is null.
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(0, 0, 12, (x, z) -> null);

        CompletableFuture<ChunkAccess> fa = StepThreads.runOnMailbox(() -> ParallelSteps.features(ctx, step, cache, a));
        // Waiting for a to start before submitting b makes sure a holds its area first, so b is
        // the one that has to wait.
        assertTrue(started.get(a.getPos()).await(5, TimeUnit.SECONDS));
        CompletableFuture<ChunkAccess> fb = StepThreads.runOnMailbox(() -> ParallelSteps.features(ctx, step, cache, b));
        // With write radius 1, a's square is x -1..1 and b's is 0..2, so they overlap; far's
        // square is 9..11 and touches neither.
        CompletableFuture<ChunkAccess> ff = StepThreads.runOnMailbox(() -> ParallelSteps.features(ctx, step, cache, far));

        // the far chunk decorates while a is still at work; b writes into a's square and waits
        assertSame(far, ff.get(5, TimeUnit.SECONDS));
        // b's step does not start within 200 ms, which shows it is parked behind a's area rather
        // than running.
        assertFalse(started.get(b.getPos()).await(200, TimeUnit.MILLISECONDS));
        assertFalse(fb.isDone());
        // a still holds its area, so the locks cannot be idle.
        assertFalse(AreaLocks.of(level).idle());

        // Releasing a lets its step finish, which frees its area so b can take it.
        holdA.countDown();
        assertSame(a, fa.get(5, TimeUnit.SECONDS));
        assertSame(b, fb.get(5, TimeUnit.SECONDS));
        // Idle only once both a and b have released their squares.
        assertTrue(AreaLocks.of(level).idle());
    }

    @Test
    void withParallelFeaturesOffTheStepRunsInlineUnlessAnAreaIsHeld() throws Exception {
        // The config file FeaturesOff writes goes into the game directory of that separate run.
        dev.milemex.generatoraccelerator2.MixinTestHost.runInOwnGameDir(FeaturesOff.class, null);
    }

    /** scheduling.toml with parallelFeatures off. */
    public static final class FeaturesOff implements Runnable {
        @Override
        public void run() {
            try {
                java.nio.file.Path file = dev.milemex.generatoraccelerator2.platform.Platform.configDir()
                        .resolve(dev.milemex.generatoraccelerator2.ConfigFiles.name("scheduling"));
                java.nio.file.Files.createDirectories(file.getParent());
                // The file must exist before the spec is registered, so that ConfigManager reads
                // parallelFeatures = false from it.
                java.nio.file.Files.writeString(file, "[scheduling]\nparallelFeatures = false\n");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            dev.milemex.generatoraccelerator2.config.ConfigManager.register(SchedulingConfig.SPEC,
                    dev.milemex.generatoraccelerator2.ConfigFiles.name("scheduling"));
            ServerLevel level = level();
            WorldGenContext ctx = new WorldGenContext(level, level.getChunkSource().getGenerator());
            ChunkStep step = new ChunkStep(ChunkStatus.FEATURES, new ChunkDependencies(List.of()), 1,
                    (c, s, cache, chunk) -> CompletableFuture.completedFuture(chunk));
            StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(0, 0, 1, (x, z) -> null);
            // With the option off and no area held, features returns null even on the mailbox.
            assertNull(StepThreads.runOnMailbox(() -> ParallelSteps.features(ctx, step, cache, chunk(level, 0, 0))));

            // an area held (a light init still at work): the step still takes its locks
            AreaLocks locks = AreaLocks.of(level);
            // A single chunk at 40,40 with radius 0, far from 0,0, so it never blocks the step
            // below; it only makes some area held.
            AreaLocks.Request held = AreaLocks.single(new ChunkPos(40, 40), 0);
            // The request is free, so acquireOrPark takes it at once and returns true.
            assertTrue(locks.acquireOrPark(held, () -> {}));
            try {
                CompletableFuture<ChunkAccess> f = StepThreads.runOnMailbox(() -> ParallelSteps.features(ctx, step, cache, chunk(level, 0, 0)));
                // The step now runs under its locks and completes with the chunk at 0,0.
                assertEquals(new ChunkPos(0, 0), f.get(5, TimeUnit.SECONDS).getPos());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                // Released in finally so the level's locks end up idle even if the assertions
                // fail.
                locks.release(held);
            }
        }
    }

    @Test
    void offTheMailboxAndInsideTheGamesOwnStepVanillaRuns() {
        ServerLevel level = level();
        WorldGenContext ctx = new WorldGenContext(level, level.getChunkSource().getGenerator());
        ChunkStep step = new ChunkStep(ChunkStatus.FEATURES, new ChunkDependencies(List.of()), 1,
                (c, s, cache, chunk) -> CompletableFuture.completedFuture(chunk));
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(0, 0, 1, (x, z) -> null);
        ChunkAccess chunk = chunk(level, 0, 0);
        // Called straight from the test thread, off any mailbox, features returns null.
        assertNull(ParallelSteps.features(ctx, step, cache, chunk));
        // Inside StepThreads.vanilla, features returns null even on the mailbox.
        assertNull(StepThreads.runOnMailbox(() -> StepThreads.vanilla(() -> ParallelSteps.features(ctx, step, cache, chunk))));
    }

    @Test
    void aStepThatThrowsFailsItsFutureAndFreesTheArea() throws Exception {
        ServerLevel level = level();
        WorldGenContext ctx = new WorldGenContext(level, level.getChunkSource().getGenerator());
        ChunkStep step = new ChunkStep(ChunkStatus.FEATURES, new ChunkDependencies(List.of()), 1,
                (c, s, cache, chunk) -> {
                    throw new IllegalStateException("broken feature");
                });
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(0, 0, 1, (x, z) -> null);
        // The step body throws when it is called; the failure must reach the returned future
        // instead of escaping the mailbox.
        CompletableFuture<ChunkAccess> f = StepThreads.runOnMailbox(() -> ParallelSteps.features(ctx, step, cache, chunk(level, 0, 0)));
        try {
            f.get(5, TimeUnit.SECONDS);
            throw new AssertionError("no failure");
        } catch (java.util.concurrent.ExecutionException e) {
            // The step's exception comes back wrapped as a ReportedException, not as the raw
            // IllegalStateException.
            assertTrue(e.getCause() instanceof net.minecraft.ReportedException, String.valueOf(e.getCause()));
        }
        // The failed step must still have released its area.
        assertTrue(AreaLocks.of(level).idle());
    }
}
