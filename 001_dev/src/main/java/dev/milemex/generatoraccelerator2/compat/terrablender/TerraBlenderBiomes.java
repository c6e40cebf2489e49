/*
 * Resolves TerraBlender's extended parameter list members once, by reflection, into an Api of
 * method handles, and caches either that Api or the reason it failed. The of method checks that
 * the mod is loaded, that the list is the extended type and that it is initialized. It then copies
 * each region's tree, clones the list and recreates the clone's uniqueness, and wraps these in
 * Regions. Regions answers region and biome lookups on that clone.
 */
package dev.milemex.generatoraccelerator2.compat.terrablender;

import dev.milemex.generatoraccelerator2.dfc.Compat;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeRegions;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/**
 * Reads TerraBlender's extended parameter list reflectively, so the GPU can pick each
 * column's region and biome with TerraBlender's own lookups.
 */
public final class TerraBlenderBiomes {
    /**
     * Both classes are looked up with initialize set to false, so their static initializers do not
     * run here.
     */
    private static final String LIST = "terrablender.worldgen.IExtendedParameterList";
    private static final String REGION = "terrablender.api.Region";

    private TerraBlenderBiomes() {}

    /**
     * Each handle comes from a public lookup and takes the list instance as its first argument.
     */
    private record Api(
        Class<?> list,
        MethodHandle initialized,
        MethodHandle treeCount,
        MethodHandle tree,
        MethodHandle copy,
        MethodHandle recreate,
        MethodHandle uniqueness,
        MethodHandle find,
        ResourceKey<Biome> placeholder) {}

    /**
     * At most one of api and apiProblem is ever set. Both null means resolution has not been
     * tried, and a set apiProblem makes api() return null without retrying.
     */
    private static volatile Api api;
    private static volatile String apiProblem;

    public static boolean available() {
        return api() != null;
    }

    /** The resolved members, or null when TerraBlender is absent or its shape is unknown. */
    @Nullable
    private static Api api() {
        Api a = api;
        // This is a lock-free fast path over the volatile fields, which are checked again under
        // the lock at 219.
        if (a != null || apiProblem != null) return a;
        synchronized (TerraBlenderBiomes.class) {
            Api again = api;
            if (again != null || apiProblem != null) return again;
            try {
                Class<?> list = Class.forName(LIST, false, TerraBlenderBiomes.class.getClassLoader());
                MethodHandles.Lookup l = MethodHandles.publicLookup();
                Method find = list.getMethod("findValuePositional",
                    Climate.TargetPoint.class, int.class, int.class, int.class);
                Object key = Class.forName(REGION, false, TerraBlenderBiomes.class.getClassLoader())
                    .getField("DEFERRED_PLACEHOLDER").get(null);
                api = new Api(list,
                    l.unreflect(list.getMethod("isInitialized")),
                    l.unreflect(list.getMethod("getTreeCount")),
                    l.unreflect(list.getMethod("getTree", int.class)),
                    l.unreflect(list.getMethod("clone")),
                    l.unreflect(list.getMethod("recreateUniqueness")),
                    l.unreflect(list.getMethod("getUniqueness", int.class, int.class, int.class)),
                    l.unreflect(find), (ResourceKey<Biome>) key);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // The failure text is kept so that of() can report it in its exception.
                apiProblem = e.toString();
            }
            return api;
        }
    }

    /**
     * TerraBlender's region trees for {@code list}, or null when TerraBlender is not loaded or
     * the list is not initialized yet. A list that cannot be read throws.
     */
    @Nullable
    public static Regions of(Climate.ParameterList<Holder<Biome>> list) {
        // When the mod is absent, this returns null instead of throwing. The unknown-shape and
        // wrong-type cases below do throw.
        if (!Compat.isLoaded("terrablender")) return null;
        Api a = api();
        if (a == null) throw new IllegalStateException("TerraBlender's parameter list: unknown shape (" + apiProblem + ")");
        if (!a.list().isInstance(list)) throw new IllegalStateException("TerraBlender's parameter list: not extended");
        try {
            // An uninitialized list gives null rather than partial trees.
            if (!(boolean) a.initialized().invoke(list)) return null;
            int n = (int) a.treeCount().invoke(list);
            @SuppressWarnings("unchecked")
            Climate.RTree<Holder<Biome>>[] trees = new Climate.RTree[n];
            for (int i = 0; i < n; i++) {
                trees[i] = (Climate.RTree<Holder<Biome>>) a.tree().invoke(list, i);
            }
            // The n == 0 test comes first, so trees[0] is never read from an empty array.
            if (n == 0 || trees[0] == null) throw new IllegalStateException("TerraBlender's parameter list: no tree for region 0");
            // Work on a copy of the list, with its uniqueness recreated.
            Object own = a.copy().invoke(list);
            // Uniqueness is recreated on the clone, which all later lookups through Regions use
            // instead of the caller's list.
            a.recreate().invoke(own);
            return new Regions(a, trees, own);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("TerraBlender's parameter list: " + t, t);
        }
    }

    /**
     * TerraBlender's regions: one tree per region, and lookups through the copied list.
     */
    public static final class Regions implements BiomeRegions {
        private final Api api;
        private final Climate.RTree<Holder<Biome>>[] trees;
        /**
         * This is the clone made in of(). Both region and find invoke their handles on it.
         */
        private final Object own;

        private Regions(Api api, Climate.RTree<Holder<Biome>>[] trees, Object own) {
            this.api = api;
            this.trees = trees;
            this.own = own;
        }

        @Override
        public Climate.RTree<Holder<Biome>>[] trees() {
            return trees;
        }

        /** The region TerraBlender assigns to a column. */
        @Override
        public int region(int qx, int qz) {
            try {
                // The y argument is fixed at 0, so a column's region depends only on qx and qz.
                return (int) api.uniqueness().invoke(own, qx, 0, qz);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /** The biome TerraBlender's positional lookup finds at a point. */
        @Override
        public Holder<Biome> find(Climate.TargetPoint target, int x, int y, int z) {
            try {
                return (Holder<Biome>) api.find().invoke(own, target, x, y, z);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /** Whether a biome is TerraBlender's deferred placeholder. */
        @Override
        public boolean deferred(Holder<Biome> biome) {
            return biome.is(api.placeholder());
        }

        /**
         * A RuntimeException is returned so callers can write throw rethrow(t), and an Error is
         * thrown as is. Any checked throwable is wrapped in IllegalStateException.
         */
        private static RuntimeException rethrow(Throwable t) {
            if (t instanceof RuntimeException r) return r;
            if (t instanceof Error e) throw e;
            return new IllegalStateException(t);
        }
    }
}
