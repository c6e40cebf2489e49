package dev.milemex.generatoraccelerator2.compat.biolith;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;

import org.slf4j.Logger;

/**
 * All of Biolith's reflection: the two per-thread node caches it adds to the climate tree, the
 * constructors of its fittest-nodes class, and its sub-biome and replacement requests.
 *
 * <p>Every failure here is logged and answered with {@code null}, so callers fall back to
 * Biolith's own code.
 */
final class BiolithAccess {

    private BiolithAccess() {}

    private static final Logger LOGGER = Ga2Log.get("Compat");

    private static final String IMPL = "com.terraformersmc.biolith.impl.biome.";

    /** Biolith's fittest-nodes class, found by name. */
    private static final String NODES =
            "com.terraformersmc.biolith.api.biome.BiolithFittestNodes";

    /**
     * The static field in {@code BiomeCoordinator} of each dimension's placement, and the
     * placement class of that dimension.
     */
    private static final String[][] PLACEMENTS = {
            {"OVERWORLD", "OverworldBiomePlacement"},
            {"NETHER", "NetherBiomePlacement"},
            {"END", "EndBiomePlacement"},
    };

    /** Builds a fittest-nodes object holding one leaf and its distance. */
    interface Single {

        Object make(Climate.RTree.Leaf<?> nearest, long distance);
    }

    /** Builds a fittest-nodes object holding two leaves and their distances. */
    interface Pair {

        Object make(Climate.RTree.Leaf<?> nearest, long nearestDistance,
                    Climate.RTree.Leaf<?> next, long nextDistance);
    }

    /**
     * @param fixed {@code true} when neither cache field supports being set
     */
    record Shape(VarHandle ultimate, VarHandle penultimate, boolean fixed,
                 Single single, Pair pair) {

        ThreadLocal<Object> ultimateLast(Climate.RTree<?> tree) {
            return (ThreadLocal<Object>) ultimate.get(tree);
        }

        ThreadLocal<Object> penultimateLast(Climate.RTree<?> tree) {
            return (ThreadLocal<Object>) penultimate.get(tree);
        }
    }

    /** Marks a failed resolution, so {@code null} can mean "not yet resolved". */
    private static final Object NO_SHAPE = new Object();

    /** Resolved once, on whichever thread gets here first; {@code null} when it did not fit. */
    @Nullable
    static Shape shape() {
        // Double-checked locking: the unlocked read of the volatile field skips the lock once
        // resolved, and the second read inside the lock keeps two threads from both resolving.
        Object s = SHAPE;
        if (s == null) {
            synchronized (BiolithAccess.class) {
                s = SHAPE;
                if (s == null) {
                    s = resolve();
                    SHAPE = s;
                }
            }
        }
        // NO_SHAPE fails this test, so a failed resolution answers null every time without
        // retrying.
        return s instanceof Shape found ? found : null;
    }

    private static volatile Object SHAPE;

    private static Object resolve() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(
                    Climate.RTree.class, MethodHandles.lookup());
            VarHandle ultimate = lookup.findVarHandle(
                    Climate.RTree.class, "previousUltimateNode", ThreadLocal.class);
            VarHandle penultimate = lookup.findVarHandle(
                    Climate.RTree.class, "previousPenultimateNode", ThreadLocal.class);
            // fixed holds only when neither handle accepts SET; one settable field is enough to
            // leave it false.
            boolean fixed = !ultimate.isAccessModeSupported(VarHandle.AccessMode.SET)
                    && !penultimate.isAccessModeSupported(VarHandle.AccessMode.SET);
            // Passing false loads the class without initialising it, from the loader that loaded
            // the climate tree.
            Class<?> nodes = Class.forName(NODES, false, Climate.RTree.class.getClassLoader());
            // Both factories call the matching constructor of Biolith's fittest-nodes class.
            Single single = (Single) factory(Single.class, nodes,
                    MethodType.methodType(Object.class, Climate.RTree.Leaf.class, long.class));
            Pair pair = (Pair) factory(Pair.class, nodes, MethodType.methodType(Object.class,
                    Climate.RTree.Leaf.class, long.class, Climate.RTree.Leaf.class, long.class));
            return new Shape(ultimate, penultimate, fixed, single, pair);
        } catch (Throwable t) {
            LOGGER.warn("Biolith climate search: unknown shape ({}) -> Biolith's own search",
                    t.toString());
            return NO_SHAPE;
        }
    }

    /** Implements {@code type}'s {@code make} with the constructor of {@code nodes} matching {@code made}. */
    private static Object factory(Class<?> type, Class<?> nodes, MethodType made) throws Throwable {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // The constructor type is the factory's shape with a void return, as findConstructor
        // expects.
        MethodHandle constructor = lookup.findConstructor(nodes, made.changeReturnType(void.class));
        // The interface method is erased to Object while the constructor returns the nodes class,
        // which is why the constructor's own type is the instantiated type.
        CallSite site = LambdaMetafactory.metafactory(lookup, "make",
                MethodType.methodType(type), made, constructor, constructor.type());
        // The call site has no captured arguments, so invoking its target returns one reusable
        // instance of the interface.
        return site.getTarget().invoke();
    }

    /**
     * Every biome that has sub-biome requests, plus every replaced biome whose replacement is
     * such a biome, across all three dimension placements; {@code null} when Biolith's
     * internals could not be read.
     */
    @Nullable
    static Set<Object> subBiomeTargets() {
        try {
            ClassLoader loader = Climate.class.getClassLoader();
            Class<?> coordinator = Class.forName(IMPL + "BiomeCoordinator", false, loader);
            Class<?> placement = Class.forName(IMPL + "DimensionBiomePlacement", false, loader);
            Class<?> replacementSet = Class.forName(
                    IMPL + "DimensionBiomePlacement$ReplacementRequestSet", false, loader);
            Class<?> replacement = Class.forName(
                    IMPL + "DimensionBiomePlacement$ReplacementRequest", false, loader);

            VarHandle subs = field(placement, "subBiomeRequests", HashMap.class);
            VarHandle reps = field(placement, "replacementRequests", HashMap.class);
            VarHandle requests = field(replacementSet, "requests", List.class);
            VarHandle biome = field(replacement, "biome", ResourceKey.class);

            Set<Object> out = new HashSet<>();
            for (String[] spec : PLACEMENTS) {
                Object dimension = placement(coordinator, spec, placement, loader);
                // A key of this map counts as having sub-biome requests.
                Map<Object, Object> sub = (Map<Object, Object>) subs.get(dimension);
                out.addAll(sub.keySet());
                // Each replaced biome is kept when any of its replacement requests names a biome
                // with sub-biome requests, for example a replaced biome whose replacement has a
                // sub-biome request.
                for (Map.Entry<Object, Object> e : ((Map<Object, Object>) reps.get(dimension)).entrySet()) {
                    for (Object r : (List<Object>) requests.get(e.getValue())) {
                        // Only the same dimension's sub-biome map is checked, so a replacement in
                        // another dimension does not count.
                        if (sub.containsKey(biome.get(r))) {
                            out.add(e.getKey());
                        }
                    }
                }
            }
            LOGGER.info("Biolith sub-biome requests: {} biomes {} -> ties of their first answers count by leaf",
                    out.size(), out);
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.info("Biolith sub-biome requests: {} -> every tie of a first answer counts", e.toString());
            return null;
        }
    }

    /**
     * A dimension placement read from its static field, typed by the dimension's own placement
     * class or, when that does not resolve, by the base placement class.
     */
    private static Object placement(Class<?> coordinator, String[] spec, Class<?> base,
                                    ClassLoader loader) throws ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.publicLookup();
        try {
            // The field is looked up with the dimension's own placement class as its type, since a
            // VarHandle lookup needs the declared type to match exactly.
            return lookup.findStaticVarHandle(coordinator, spec[0],
                    Class.forName(IMPL + spec[1], false, loader)).get();
        } catch (ClassNotFoundException | NoSuchFieldException without) {
            return lookup.findStaticVarHandle(coordinator, spec[0], base).get();
        }
    }

    /** A handle on a private instance field of {@code owner}. */
    private static VarHandle field(Class<?> owner, String name, Class<?> type)
            throws ReflectiveOperationException {
        // A private lookup is needed because these fields are not public; this fails when the
        // module does not grant access.
        return MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                .findVarHandle(owner, name, type);
    }
}
