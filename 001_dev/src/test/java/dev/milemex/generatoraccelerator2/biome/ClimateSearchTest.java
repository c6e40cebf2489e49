package dev.milemex.generatoraccelerator2.biome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The climate search the parameter-list mixin hands each {@code findValue} to, against the
 * stand-in list's own nearest-point search over the same parameter points.
 */
class ClimateSearchTest {

    /** The leaf as the leaf mixin makes it: it carries its index in the flat tree. */
    static final class HostLeaf<T> extends Climate.RTree.Leaf<T> implements Ga2ClimateLeaf {
        private int index = -1;

        HostLeaf(Climate.ParameterPoint point, T value) { super(point, value); }

        @Override public int ga2$index() { return index; }
        @Override public void ga2$setIndex(int i) { index = i; }
    }

    /** The tree as the tree mixin makes it: its flat form is built on first use. */
    static final class HostTree<T> extends Climate.RTree<T> implements Ga2ClimateTree {
        private FlatClimateTree flat;

        HostTree(Climate.RTree.Node<T> root) { super(root); }

        @Override
        public FlatClimateTree ga2$flat() {
            if (flat == null) flat = FlatClimateTree.build(this, (l, i) -> ((Ga2ClimateLeaf) l).ga2$setIndex(i));
            return flat;
        }
    }

    private static Climate.ParameterPoint point(long t, long h) {
        Climate.Parameter zero = new Climate.Parameter(0L, 0L);
        return new Climate.ParameterPoint(new Climate.Parameter(t, t), new Climate.Parameter(h, h),
                zero, zero, zero, zero, 0L);
    }

    private static Climate.TargetPoint at(long t, long h) {
        return new Climate.TargetPoint(t, h, 0L, 0L, 0L, 0L);
    }

    // List order a, b, c, d, e; at (1000, 0) a, b and e are equally near.
    private static final List<Pair<Climate.ParameterPoint, String>> VALUES = List.of(
            Pair.of(point(0, 0), "a"), Pair.of(point(2000, 0), "b"), Pair.of(point(1000, 3000), "c"),
            Pair.of(point(-3000, -3000), "d"), Pair.of(point(1000, -1000), "e"));

    /** The same points nested two levels deep, in list order, as a built climate tree holds them. */
    @SuppressWarnings("unchecked")
    private static HostTree<String> hostTree() {
        List<HostLeaf<String>> l = new ArrayList<>();
        for (Pair<Climate.ParameterPoint, String> v : VALUES) l.add(new HostLeaf<>(v.getFirst(), v.getSecond()));
        return new HostTree<>(new Climate.RTree.SubTree<>(List.of(
                new Climate.RTree.SubTree<>(List.of(l.get(0), l.get(1))),
                new Climate.RTree.SubTree<>(List.of(l.get(2), l.get(3))),
                l.get(4))));
    }

    @BeforeAll
    static void inspected() {
        // What the mixin plugin records when no other mod changes the hooked search.
        HookTargets.record(HookTargets.BIOME_CLIMATE_SEARCH, List.of());
    }

    @Test
    void flatSearchFindsTheParameterListsBiomeTiesIncluded() {
        Climate.ParameterList<String> plain = new Climate.ParameterList<>(VALUES);
        HostTree<String> tree = hostTree();
        assertTrue(ClimateSearch.enabled());

        // Ties at (1000, 0) go to the last answer when it is among them, else to the first in order.
        List<Climate.TargetPoint> targets = new ArrayList<>(List.of(
                at(1000, 0), at(2000, 0), at(1000, 0), at(1000, -1000), at(1000, 0), at(-3000, -3000), at(1000, 0)));
        Random random = new Random(7);
        for (int i = 0; i < 2000; i++) targets.add(at(1000L * (random.nextInt(9) - 4), 1000L * (random.nextInt(9) - 4)));

        List<String> expected = new ArrayList<>(), actual = new ArrayList<>();
        for (Climate.TargetPoint target : targets) {
            expected.add(plain.findValue(target));
            actual.add(ClimateSearch.search(tree, target));
            // The answer is also left as the tree's last result, the next search's starting hint.
            assertEquals(expected.getLast(), tree.lastResult.get().value);
        }
        assertEquals(List.of("a", "b", "b", "e", "e", "d", "a"), expected.subList(0, 7));
        assertEquals(expected, actual);
    }

    @Test
    void vanillaScopesTurnTheFlatPathOffOnThisThreadOnlyAndNest() throws InterruptedException {
        ClimateSearch.vanilla(() -> {
            assertFalse(ClimateSearch.enabled());
            ClimateSearch.vanilla(() -> null);
            // The inner scope closing leaves the outer one in force.
            assertFalse(ClimateSearch.enabled());
            boolean[] other = new boolean[1];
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
        assertTrue(ClimateSearch.enabled());
    }

    @Test
    void quietSearchesLeaveTheLastResultAlone() {
        HostTree<String> tree = hostTree();
        assertEquals("b", ClimateSearch.search(tree, at(2000, 0)));
        Climate.RTree.Leaf<String> before = tree.lastResult.get();
        assertEquals("d", ClimateSearch.quietly(() -> ClimateSearch.search(tree, at(-3000, -3000))));
        assertSame(before, tree.lastResult.get());
        // The tie then still resolves to the kept hint b, as the plain search after b would.
        assertEquals("b", ClimateSearch.search(tree, at(1000, 0)));
    }

    @Test
    void regionAnswersKeepSureAnswersAndNeverATie() {
        HostTree<String> tree = hostTree();
        int[] lookups = new int[1];
        java.util.Map<String, Holder<Biome>> biomes = new java.util.HashMap<>();
        for (Pair<Climate.ParameterPoint, String> v : VALUES) biomes.put(v.getSecond(), Holder.direct(new Biome(null)));
        // A region cache over this tree, answering quart (x, 0, z) with the point (1000x, 1000z).
        BiomeAnswers answers = new BiomeAnswers((x, y, z) -> {
            lookups[0]++;
            return biomes.get(ClimateSearch.search(tree, at(1000L * x, 1000L * z)));
        });
        assertSame(biomes.get("b"), answers.get(2, 0, 0));
        assertSame(biomes.get("b"), answers.get(2, 0, 0));
        assertEquals(1, lookups[0]); // kept: b alone is nearest there

        // At the tie the answer depends on the last result, so each read searches again and
        // follows it, as the plain search does.
        assertSame(biomes.get("b"), answers.get(1, 0, 0));
        ClimateSearch.search(tree, at(1000, -1000));
        assertSame(biomes.get("e"), answers.get(1, 0, 0));
        assertEquals(3, lookups[0]);
    }

    @Test
    void fusedLookupDeclinesWhatItCannotServe() {
        Climate.ParameterList<Holder<Biome>> list =
                new Climate.ParameterList<>(List.of());
        // No bound form is known for a sampler nobody compiled: the vanilla sample-and-search runs.
        var f = DensityFunctions.constant(0.0);
        assertNull(FusedLookup.lookup(list, 0, 0, 0, new Climate.Sampler(f, f, f, f, f, f, List.of())));
        // A parameter-list subclass may answer findValue its own way.
        assertNull(FusedLookup.lookup(new Climate.ParameterList<>(List.of()) { }, 0, 0, 0,
                new Climate.Sampler(f, f, f, f, f, f, List.of())));
    }
}
