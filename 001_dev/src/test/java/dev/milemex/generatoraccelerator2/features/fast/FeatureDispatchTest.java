/*
 * Runs GA2's feature mixins through MixinTestHost, which runs a Runnable class with the plugin and
 * the named mixins. Each placement is checked against a plain one in an identical region.
 * sameAsPlain is the shared check: it places a feature 200 times in two regions built from one
 * seed, the first inside FeatureHooks.runVanilla. After each pair it compares the results and the
 * next random draw, and at the end it compares the blocks and fluid ticks. Registered checks
 * dispatch through FeatureFastPath registrations, and OwnMixins checks the spring and ore mixins
 * and their config switch. Both read FeatureStats counters before and after a run and compare the
 * difference, not the totals.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.api.FeatureFastPath;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.FeaturesConfig;
import dev.milemex.generatoraccelerator2.features.region.Regions;
import dev.milemex.generatoraccelerator2.features.region.Regions.Region;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/**
 * Features placed as the game places them (Feature.place with a config), with GA2's feature mixins merged by
 * the real Mixin library: the fast path is taken where one exists and gives the plain feature's blocks.
 */
class FeatureDispatchTest {

    /**
     * Prefix joined with each mixin's simple name in the host calls below.
     */
    private static final String M = "dev.milemex.generatoraccelerator2.mixin.features.";
    /**
     * The plugin class name is handed to the host with each set of mixins.
     */
    private static final String PLUGIN = "dev.milemex.generatoraccelerator2.compat.Ga2MixinPlugin";

    @Test
    void featureMixinRunsTheRegisteredFastPathAndOnlyThat() throws Exception {
        // FeatureMixin is the only mixin passed, so any fast path here comes from a
        // FeatureFastPath registration.
        MixinTestHost.run(Registered.class, PLUGIN, M + "FeatureMixin");
    }

    @Test
    void theFeaturesOwnMixinsRunTheirFastPaths() throws Exception {
        // Passes the spring and ore mixins together with FeatureHelpersInspectMixin, rather than
        // FeatureMixin.
        MixinTestHost.run(OwnMixins.class, PLUGIN, M + "FeatureHelpersInspectMixin", M + "SpringFeatureMixin", M + "OreFeatureMixin");
    }

    /** Springs of the game's kinds (stone's holder first: the stand-in Blocks starts the registries). */
    static List<SpringConfiguration> springs() {
        HolderSet<Block> rock = HolderSet.direct(Blocks.STONE.builtInRegistryHolder());
        // Gives two fluids, the block-below requirement on and off, and rock/hole counts of 4/1,
        // 5/0 and 3/2.
        return List.of(new SpringConfiguration(Fluids.WATER.defaultFluidState(), true, 4, 1, rock),
                new SpringConfiguration(Fluids.LAVA.defaultFluidState(), true, 5, 0, rock),
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), false, 3, 2, rock));
    }

    static List<OreConfiguration> ores() {
        List<OreConfiguration.TargetBlockState> stone = List.of(
                new OreConfiguration.TargetBlockState(new BlockMatchTest(Blocks.STONE) {}, Blocks.COBBLESTONE.defaultBlockState()));
        // A size-9 vein that never discards air-exposed cells, and a size-17 vein with a 0.5
        // discard chance.
        return List.of(new OreConfiguration(stone, 9, 0.0f), new OreConfiguration(stone, 17, 0.5f));
    }

    /**
     * Places {@code feature} 200 times in a plain run (fast paths off on this thread) and in a run as the
     * thread is, in regions drawn from one seed; asserts the same results, draws and blocks, and
     * returns how many placements succeeded.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int sameAsPlain(Feature feature, List<? extends FeatureConfiguration> configs, long seed) {
        // Two regions from one seed start with identical blocks, so any later difference comes
        // from the placements.
        Region plain = Regions.region(seed);
        Region ours = Regions.region(seed);
        // Origins come from their own random, so they are identical for both runs whatever the
        // features draw.
        RandomSource origins = RandomSource.create(seed);
        // Both placement randoms start from seed * 31. They stay in step only if the plain and
        // fast paths consume the same draws.
        RandomSource plainRandom = RandomSource.create(seed * 31);
        RandomSource oursRandom = RandomSource.create(seed * 31);
        int placed = 0;
        for (int i = 0; i < 200; i++) {
            // x and z fall in -4..19 and y in 1..14; for example, a draw of 0 for x gives -4.
            BlockPos origin = new BlockPos(origins.nextInt(24) - 4, 1 + origins.nextInt(14), origins.nextInt(24) - 4);
            // Configs are used in turn: with three springs, placement 4 uses the second.
            FeatureConfiguration config = configs.get(i % configs.size());
            // A one-element array lets the lambda hand back its result.
            boolean[] game = new boolean[1];
            // Inside runVanilla the fast paths are off, so this is the reference placement; the
            // chunk generator argument is null.
            FeatureHooks.runVanilla(() -> game[0] = feature.place(config, plain, null, plainRandom, origin));
            boolean got = feature.place(config, ours, null, oursRandom, origin);
            assertEquals(game[0], got, "seed " + seed + " placement " + i + " at " + origin);
            // Comparing the next draw after each pair catches a path that drew more or fewer
            // values than the plain feature.
            assertEquals(plainRandom.nextLong(), oursRandom.nextLong(), "the same draws, placement " + i);
            if (got) placed++;
        }
        Regions.assertSameBlocks(plain, ours);
        assertEquals(Regions.fluidTicks(plain), Regions.fluidTicks(ours));
        return placed;
    }

    /**
     * Looks the counter up by the feature's simple name, and returns 0 if none exists yet.
     */
    static long count(Map<String, LongAdder> byFeature, Class<?> feature) {
        LongAdder adder = byFeature.get(feature.getSimpleName());
        return adder == null ? 0 : adder.sum();
    }

    /** Loaded in the host: Feature carries FeatureMixin. */
    public static final class Registered implements Runnable {
        @Override
        public void run() {
            // An array so the lambda can increment the count.
            int[] calls = {0};
            // Each SpringFeature placement outside runVanilla now reaches this lambda, which
            // counts the call and places through SmallFeatures.spring.
            FeatureFastPath.register(SpringFeature.class, (ctx, region) -> {
                calls[0]++;
                return SmallFeatures.spring(ctx, region);
            });
            for (long seed = 1; seed <= 3; seed++) {
                int before = calls[0];
                int placed = sameAsPlain(new SpringFeature(), springs(), seed);
                assertTrue(placed > 3, "springs placed: " + placed);
                // Exactly 200 calls per seed: one for each fast-run placement, and none from the
                // plain run inside runVanilla.
                assertEquals(before + 200, calls[0], "every spring went through the registered path");
            }
            // none registered for ore: the plain path, with nothing counted either way
            long fastOre = count(FeatureStats.fastByFeature(), OreFeature.class);
            assertTrue(sameAsPlain(new OreFeature(), ores(), 5) > 10);
            assertEquals(fastOre, count(FeatureStats.fastByFeature(), OreFeature.class));
            // the thread's switch: the registered path is not asked
            int before = calls[0];
            // Wrapping the whole of sameAsPlain in runVanilla makes both of its runs plain, so the
            // registered path is never called.
            FeatureHooks.runVanilla(() -> sameAsPlain(new SpringFeature(), springs(), 6));
            assertEquals(before, calls[0]);
            // a path that declines: the plain feature places, and the fallback is counted
            FeatureFastPath.register(SpringFeature.class, (ctx, region) -> FeatureFastPath.FALLBACK);
            long fallbacks = count(FeatureStats.fallbackByFeature(), SpringFeature.class);
            assertTrue(sameAsPlain(new SpringFeature(), springs(), 7) > 3);
            assertEquals(fallbacks + 200, count(FeatureStats.fallbackByFeature(), SpringFeature.class));
        }
    }

    /** Loaded in the host: SpringFeature and OreFeature carry their own fast-path mixins. */
    public static final class OwnMixins implements Runnable {
        @Override
        public void run() {
            // The same map is read again after later placements, so the assertions rely on its
            // counters changing in place.
            Map<String, LongAdder> fast = FeatureStats.fastByFeature();
            for (long seed = 1; seed <= 2; seed++) {
                long springs = count(fast, SpringFeature.class);
                assertTrue(sameAsPlain(new SpringFeature(), springs(), seed) > 3);
                assertEquals(springs + 200, count(fast, SpringFeature.class), "every spring took SmallFeatures.spring");
                long ores = count(fast, OreFeature.class);
                assertTrue(sameAsPlain(new OreFeature(), ores(), seed) > 10);
                // Ores need only rise by at least 200, while springs must rise by exactly 200.
                assertTrue(count(fast, OreFeature.class) >= ores + 200, "every vein took OreFast");
            }
            // a mod's subclass that places its own way keeps its own placement
            long springs = count(fast, SpringFeature.class);
            // The override only calls super, so sameAsPlain's comparisons still hold. The
            // unchanged spring counter shows that the subclass bypassed the spring fast path.
            sameAsPlain(new SpringFeature() {
                @Override
                public boolean place(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<SpringConfiguration> context) {
                    return super.place(context);
                }
            }, springs(), 3);
            assertEquals(springs, count(fast, SpringFeature.class));
            // the spring's own switch in features.toml: springs place the plain way, veins stay fast
            try {
                // Points ga2.gameDir at a fresh temporary directory only when it has no value, and
                // otherwise keeps the directory already given.
                if (System.getProperty("ga2.gameDir") == null) {
                    System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-features").toString());
                }
                Path file = Platform.configDir().resolve(ConfigFiles.name("features"));
                Files.createDirectories(file.getParent());
                // Overwrites any existing file, leaving only the spring switch turned off.
                Files.writeString(file, "[features.fastPaths]\nspring = false\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Registration comes after the file is written, so the loaded config has spring =
            // false.
            ConfigManager.register(FeaturesConfig.SPEC, ConfigFiles.name("features"));
            long ores = count(fast, OreFeature.class);
            assertTrue(sameAsPlain(new SpringFeature(), springs(), 4) > 3);
            assertTrue(sameAsPlain(new OreFeature(), ores(), 4) > 10);
            // The spring counter must stay unchanged while the ore counter still rises by at least
            // 200.
            assertEquals(springs, count(fast, SpringFeature.class));
            assertTrue(count(fast, OreFeature.class) >= ores + 200);
        }
    }
}
