package dev.milemex.generatoraccelerator2.biome;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Biome selection: the parameter list's {@code findValue}, which the mixin hands to the flat climate
 * search, against the game's own walk of the same climate tree.
 */
class ClimateSearchTest {

    /**
     * The four biome mixins merged into the host for the flat path; answers() run without them
     * gives the game's own tree walk.
     */
    private static final String[] MIXINS = {
            "dev.milemex.generatoraccelerator2.mixin.biome.ClimateParameterListMixin",
            "dev.milemex.generatoraccelerator2.mixin.biome.ClimateRTreeMixin",
            "dev.milemex.generatoraccelerator2.mixin.biome.ClimateLeafMixin",
            "dev.milemex.generatoraccelerator2.mixin.biome.ClimateRTreeWalkMixin"};

    /**
     * Temperature and humidity are single values (min equals max); the other axes and the offset
     * are zero, so only t and h set the distance.
     */
    private static Climate.ParameterPoint point(long t, long h) {
        Climate.Parameter zero = new Climate.Parameter(0L, 0L);
        return new Climate.ParameterPoint(new Climate.Parameter(t, t), new Climate.Parameter(h, h),
                zero, zero, zero, zero, 0L);
    }

    /**
     * A target on the same two axes, zero elsewhere, so its distance to a point() depends on t and
     * h alone.
     */
    private static Climate.TargetPoint at(long t, long h) {
        return new Climate.TargetPoint(t, h, 0L, 0L, 0L, 0L);
    }

    /** Runs in a host of its own: the game's climate classes, or those with the biome mixins merged. */
    static final class Scenario {
        /**
         * The answers for a run of targets on a grid of 60 biomes, several pairs sharing a point, so
         * that many targets lie as near to two or more of them; and how many flat trees were built.
         */
        static Object[] answers() {
            // What the mixin plugin records when no other mod changes the hooked search.
            HookTargets.record(HookTargets.BIOME_CLIMATE_SEARCH, List.of());
            List<Pair<Climate.ParameterPoint, String>> values = new ArrayList<>();
            for (int t = -3; t <= 3; t++) {
                for (int h = -3; h <= 3; h++) {
                    // Drops cells where 7t + h is a multiple of 5 (t 1, h -2 gives 5) to make the
                    // grid irregular; a negative remainder is not zero, so it keeps its cell.
                    if ((t * 7 + h) % 5 == 0) continue;
                    values.add(Pair.of(point(1000L * t, 1000L * h), t + "," + h));
                    // Adds a second, primed biome on the very same point when t + h is a multiple
                    // of 4 (t 1, h 3 gives "1,3" and "1,3'"), an exact tie.
                    if ((t + h) % 4 == 0) values.add(Pair.of(point(1000L * t, 1000L * h), t + "," + h + "'"));
                }
            }
            Climate.ParameterList<String> list = new Climate.ParameterList<>(values);
            // A fixed seed, so both hosts draw the same 4000 targets.
            Random random = new Random(7);
            String[] out = new String[4000];
            for (int i = 0; i < out.length; i++) {
                // Each axis runs -4000 to 4000 in steps of 500 (nextInt(17) - 8 gives -8 to 8),
                // half-way between grid points, so many targets are equally near two or more
                // biomes.
                out[i] = list.findValue(at(500L * (random.nextInt(17) - 8), 500L * (random.nextInt(17) - 8)));
            }
            // The flat-tree count is 0 in the game's host and 1 with the mixins.
            return new Object[] {out, FlatClimateTree.all().size()};
        }

        // List order a, b, c, d, e; at (1000, 0) a, b and e are equally near, and the tree keeps them in that order.
        private static final List<Pair<Climate.ParameterPoint, String>> VALUES = List.of(
                Pair.of(point(0, 0), "a"), Pair.of(point(2000, 0), "b"), Pair.of(point(1000, 3000), "c"),
                Pair.of(point(-3000, -3000), "d"), Pair.of(point(1000, -1000), "e"));

        static void quietSearchesLeaveTheLastResultAlone() {
            HookTargets.record(HookTargets.BIOME_CLIMATE_SEARCH, List.of());
            Climate.ParameterList<String> list = new Climate.ParameterList<>(VALUES);
            // With no last result yet, the tie between a, b and e goes to a, first in list order.
            assertEquals("a", list.findValue(at(1000, 0)));
            assertEquals("b", list.findValue(at(2000, 0)));
            // A tie goes to the last answer when it is among them.
            assertEquals("b", list.findValue(at(1000, 0)));
            assertEquals("d", ClimateSearch.quietly(() -> list.findValue(at(-3000, -3000))));
            // The quiet answer d is not the next search's hint: the tie still resolves to b.
            assertEquals("b", list.findValue(at(1000, 0)));
        }

        static void regionAnswersKeepSureAnswersAndNeverATie() {
            HookTargets.record(HookTargets.BIOME_CLIMATE_SEARCH, List.of());
            Climate.ParameterList<String> list = new Climate.ParameterList<>(VALUES);
            int[] lookups = new int[1];
            Map<String, Holder<Biome>> biomes = new HashMap<>();
            for (Pair<Climate.ParameterPoint, String> v : VALUES) biomes.put(v.getSecond(), Holder.direct(new Biome(null)));
            // A region cache over this list, answering quart (x, 0, z) with the point (1000x, 1000z).
            BiomeAnswers answers = new BiomeAnswers((x, y, z) -> {
                lookups[0]++;
                // Quart x maps to temperature 1000x and quart z to humidity 1000z, so quart (1, 0,
                // 0) is the three-way tie at (1000, 0).
                return biomes.get(list.findValue(at(1000L * x, 1000L * z)));
            });
            assertSame(biomes.get("b"), answers.get(2, 0, 0));
            assertSame(biomes.get("b"), answers.get(2, 0, 0));
            assertEquals(1, lookups[0]); // kept: b alone is nearest there

            // At the tie the answer depends on the last result, so each read searches again and
            // follows it, as the game's search does.
            assertSame(biomes.get("b"), answers.get(1, 0, 0));
            // A plain search at e's own point makes e the last result; e is 1000 from (1000, 0),
            // as near as a and b.
            list.findValue(at(1000, -1000));
            assertSame(biomes.get("e"), answers.get(1, 0, 0));
            // One lookup for quart (2, 0, 0), read twice, and one for each of the two reads at the
            // tie.
            assertEquals(3, lookups[0]);
        }
    }

    @BeforeAll
    static void inspected() {
        // What the mixin plugin records when no other mod changes the hooked search.
        HookTargets.record(HookTargets.BIOME_CLIMATE_SEARCH, List.of());
    }

    @Test
    void flatSearchFindsTheGamesBiomeTiesIncluded() throws Throwable {
        Object[] game = (Object[]) MixinTestHost.call(Scenario.class, "answers", null);
        // The same scenario with the plugin and the biome mixins merged.
        Object[] flat = (Object[]) MixinTestHost.call(Scenario.class, "answers", MixinTestHost.PLUGIN, MIXINS);
        assertEquals(0, game[1]);
        assertEquals(1, flat[1]);
        // The flat search must give the game's answer for every target, ties included.
        assertArrayEquals((String[]) game[0], (String[]) flat[0]);
    }

    @Test
    void quietSearchesLeaveTheLastResultAlone() throws Throwable {
        MixinTestHost.call(Scenario.class, "quietSearchesLeaveTheLastResultAlone", MixinTestHost.PLUGIN, MIXINS);
    }

    @Test
    void regionAnswersKeepSureAnswersAndNeverATie() throws Throwable {
        MixinTestHost.call(Scenario.class, "regionAnswersKeepSureAnswersAndNeverATie", MixinTestHost.PLUGIN, MIXINS);
    }

    @Test
    void vanillaScopesTurnTheFlatPathOffOnThisThreadOnlyAndNest() throws InterruptedException {
        ClimateSearch.vanilla(() -> {
            assertFalse(ClimateSearch.enabled());
            // A nested scope that opens and closes inside the outer one.
            ClimateSearch.vanilla(() -> null);
            // The inner scope closing leaves the outer one in force.
            assertFalse(ClimateSearch.enabled());
            boolean[] other = new boolean[1];
            // A fresh thread must still see the flat path on, since the scope holds for this
            // thread only.
            Thread t = new Thread(() -> other[0] = ClimateSearch.enabled());
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            assertTrue(other[0]);
            return null;
        });
        // Closing the outer scope turns the flat path back on.
        assertTrue(ClimateSearch.enabled());
    }

    @Test
    void fusedLookupDeclinesWhatItCannotServe() {
        Climate.ParameterList<Holder<Biome>> list =
                new Climate.ParameterList<>(List.of());
        // No bound form is known for a sampler nobody compiled: the vanilla sample-and-search runs.
        var f = DensityFunctions.constant(0.0);
        // A null answer means the lookup declines and the caller runs the vanilla path.
        assertNull(FusedLookup.lookup(list, 0, 0, 0, new Climate.Sampler(f, f, f, f, f, f, List.of())));
        // A parameter-list subclass may answer findValue its own way.
        assertNull(FusedLookup.lookup(new Climate.ParameterList<>(List.of()) { }, 0, 0, 0,
                new Climate.Sampler(f, f, f, f, f, f, List.of())));
    }
}
