package dev.milemex.generatoraccelerator2.surface;

import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Generic GA2 <b>surface-builder</b> column dispatch for foreign code hooked into
 * {@code SurfaceSystem.buildSurface}.
 *
 * <p>Each surface-pass adapter ({@link #register(String, Factory)}) is registered with
 * {@link CompatAdapters} under its own host mixin and supplies {@link Hook}s at fixed
 * {@link Place}s. The active hooks are ordered by the position of their handlers in the merged
 * {@code buildSurface} and GA2 runs them at the matching points of its own surface pass. If any
 * handled mixin has no working adapter, or the hooks cannot be combined, the set is marked invalid
 * and the caller falls back to vanilla surfaces.
 */
public final class ColumnHooks {
    private ColumnHooks() {
    }

    /** Where a hook's <b>effect</b> lands in the per-column pass. */
    public enum Place { START, TOP, BEFORE_RULES, FROZEN, END }

    /** Per-column working state: fixed fields the engine fills, plus a scratch map the hooks share. */
    public static final class Frame {
        // -- fixed per buildSurface --
        public SurfaceSystem system;
        public RandomState randomState;
        public BiomeManager biomeManager;
        public Registry<Biome> biomes;
        public boolean legacy;
        public WorldGenerationContext context;
        public ChunkAccess chunk;
        public NoiseChunk noiseChunk;
        public SurfaceRules.RuleSource rule;
        public final CallbackInfo ci = new CallbackInfo("buildSurface", false);
        // -- fixed per column --
        public BlockColumn column;
        public Holder<Biome> biome;
        public int localX, localZ, x, z, top;
        public SurfaceRules.Context ruleContext;
        public BlockPos.MutableBlockPos biomePos;
        /** Scratch state shared between the hooks of one build. */
        public final Map<Object, Object> shared = new IdentityHashMap<>();
    }

    /** A plain MixinExtras local reference box for passing captured locals to handlers. */
    public static final class Ref<T> implements LocalRef<T> {
        private T value;
        @Override public T get() { return value; }
        @Override public void set(T value) { this.value = value; }
    }

    /** As {@link Ref} but for a primitive {@code int} local. */
    public static final class IntRef implements LocalIntRef {
        private int value;
        @Override public int get() { return value; }
        @Override public void set(int value) { this.value = value; }
    }

    /** A replicated predicate test: {@code is(biome, key)}. */
    @FunctionalInterface
    public interface Test {
        boolean is(Holder<Biome> biome, ResourceKey<Biome> key);
    }

    /** One adapter contribution to the surface pass. */
    public interface Hook {
        /** The handler name suffix this contribution is matched against in the merged class. */
        String handler();
        Place place();

        /** A wrapper of the place's biome test rather than a plain callback. */
        default boolean wrapper() { return false; }

        /** The GA2 replication of this contribution's operation. */
        default void run(Frame f) throws Throwable {}

        /** The replacement test of a {@link #wrapper}; by default the original test. */
        default boolean wrap(Frame f, ResourceKey<Biome> key, Test original) throws Throwable {
            return original.is(f.biome, key);
        }

        /** The contribution only touches its own column. */
        default boolean columnLocal() { return false; }

        /** The contribution reads the {@link SurfaceRules.Context}. */
        default boolean needsRuleContext() { return false; }

        /** The contribution reads the noise chunk ({@link Resolved#readsNoiseChunk}). */
        default boolean readsNoiseChunk() { return true; }

        /** This hook's {@link #run} is also executed by {@link #records}. */
        default boolean record() { return false; }

        /** This hook sets up the frame's shared state for the other hooks. */
        default boolean setsUpShared() { return false; }
    }

    /** Builds an adapter's hooks against the live code, or throws {@link ReflectiveOperationException}. */
    @FunctionalInterface
    public interface Factory {
        List<Hook> create() throws ReflectiveOperationException;
    }

    /** Whether the adapter registered for {@code mixin} could be built. */
    public static boolean ready(String mixin) {
        // Builds and caches the adapter on first call, so asking early also fixes the hook list
        // for later resolves; null means no factory or a failed build.
        return create(mixin) != null;
    }

    /** Runs the recorded hooks over the whole chunk, if there are any. */
    public static void records(SurfaceSystem system, RandomState state, BiomeManager manager, Registry<Biome> biomes,
                               boolean legacy, WorldGenerationContext context, ChunkAccess chunk,
                               SurfaceRules.RuleSource rule) {
        // Resolution happens once per process; a null set means nothing foreign is hooked, so
        // there is nothing to record.
        Resolved r = resolved();
        if (r == null || !r.valid() || !r.hasRecords()) {
            return;
        }
        Frame f = new Frame();
        f.system = system;
        f.randomState = state;
        f.biomeManager = manager;
        f.biomes = biomes;
        f.legacy = legacy;
        f.context = context;
        f.chunk = chunk;
        f.rule = rule;
        f.biomePos = new BlockPos.MutableBlockPos();
        // The unprimed WG surface heightmap gives each column's top; it is read as is, without
        // priming it first.
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        try {
            // Only hooks flagged as records run here; START records run once before the 16x16
            // column loop and END records once after it.
            Resolved.runRecords(r.start(), f);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    f.localX = x;
                    f.localZ = z;
                    f.x = minX + x;
                    f.z = minZ + z;
                    f.top = surface.getFirstAvailable(x, z);
                    // Legacy builds sample the biome at y 0, others at the column top, matching
                    // the position the surface pass would use.
                    f.biome = manager.getBiome(f.biomePos.set(f.x, legacy ? 0 : f.top, f.z));
                    Resolved.runRecords(r.top(), f);
                }
            }
            Resolved.runRecords(r.end(), f);
        } catch (Throwable t) {
            // Checked throwables from hooks come out wrapped in a RuntimeException; runtime
            // exceptions and errors pass through unchanged.
            throw Resolved.rethrow(t);
        }
    }

    /** Whether the valid active hooks keep state inside the surface system: some hook is not column-local. */
    public static boolean keepsSystemState() {
        Resolved r = resolved();
        return r != null && r.valid() && !r.columnLocal();
    }

    /** Whether no valid active hook reads the noise chunk. */
    public static boolean noiseChunkFree() {
        Resolved r = resolved();
        // True when nothing is hooked; an invalid set reports false, so callers never skip the
        // noise chunk after resolution has failed.
        return r == null || r.valid() && !r.readsNoiseChunk();
    }

    private static final Map<String, Factory> FACTORIES = new ConcurrentHashMap<>();
    private static final Map<String, List<Hook>> CREATED = new ConcurrentHashMap<>();
    /**
     * Written once after the first resolve; two threads may both resolve, but either result is
     * equivalent and the last write wins.
     */
    private static volatile Resolved resolved;

    public static void register(String mixin, Factory factory) {
        FACTORIES.put(mixin, factory);
        // The readiness check builds the adapter, so a failing factory is logged and reported as
        // not ready before the build ever runs.
        CompatAdapters.register("surface.buildSurface", mixin, () -> create(mixin) != null);
    }

    private static List<Hook> create(String mixin) {
        List<Hook> hooks = CREATED.get(mixin);
        if (hooks != null) {
            return hooks;
        }
        Factory factory = FACTORIES.get(mixin);
        if (factory == null) {
            return null;
        }
        try {
            // The hook list is copied to an immutable one, so later changes to the factory's list
            // cannot reach the cache; a null element makes the copy throw and counts as
            // incompatible.
            hooks = List.copyOf(factory.create());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ga2Log.get("Surface").warn("surface adapter for {} incompatible: {}", mixin, e.toString());
            return null;
        }
        // Failures are not cached, so a failed factory is tried again on every call.
        CREATED.put(mixin, hooks);
        return hooks;
    }

    /** The activated hook set, or {@code null} when nothing foreign is hooked into the build. */
    public static Resolved resolved() {
        Resolved r = resolved;
        if (r == null) {
            try {
                r = resolve();
            } catch (IllegalStateException e) {
                Ga2Log.get("Surface").warn(
                        "foreign surface code incompatible with GA2 surface builder ({}) -> vanilla surfaces",
                        e.getMessage());
                r = Resolved.INVALID;
            }
            // INVALID is cached too, so a failed resolve is logged once and then stays in vanilla
            // mode for the process.
            resolved = r;
        }
        // NONE maps to null for callers; INVALID is returned so callers can see valid() is false.
        return r == Resolved.NONE ? null : r;
    }

    private static Resolved resolve() {
        List<HookTargets.Handled> handled = HookTargets.handled("surface.buildSurface");
        if (handled.isEmpty()) {
            return Resolved.NONE;
        }
        List<Hook> start = new ArrayList<>();
        List<Hook> end = new ArrayList<>();
        List<Hook> top = new ArrayList<>();
        List<Hook> rules = new ArrayList<>();
        List<Hook> frozen = new ArrayList<>();
        Hook topWrapper = null;
        Hook frozenWrapper = null;
        boolean local = true;
        boolean context = false;
        // Collect the active hooks with the earliest position of their handler in the merged method,
        // then sort by that position so each place's hooks run in injection order.
        List<Hook> ordered = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        for (String mixin : HookTargets.handledMixins("surface.buildSurface")) {
            List<Hook> hooks = create(mixin);
            if (hooks == null) {
                // Any handled mixin without a working adapter invalidates the whole set, since its
                // handler would otherwise not run under GA2.
                throw new IllegalStateException("the code for " + mixin + " is not set up");
            }
            for (Hook h : hooks) {
                int position = Integer.MAX_VALUE;
                for (HookTargets.Handled candidate : handled) {
                    // A hook matches only handlers of its own mixin whose merged name ends in "$"
                    // plus its suffix; bridge suffixes are removed first.
                    if (candidate.mixin().equals(mixin) && handlerName(candidate.method()).endsWith("$" + h.handler())) {
                        // With several matching handlers the earliest injection position wins.
                        position = Math.min(position, candidate.at());
                    }
                }
                // An unmatched START hook that sets up shared state runs first; other unmatched hooks are skipped.
                if (position == Integer.MAX_VALUE && h.place() == Place.START && h.setsUpShared()) {
                    // MIN_VALUE sorts the shared-state setup ahead of every matched hook, so later
                    // hooks see the state it prepared.
                    position = Integer.MIN_VALUE;
                } else if (position == Integer.MAX_VALUE) {
                    continue;
                }
                ordered.add(h);
                at.add(Integer.valueOf(position));
            }
        }
        Integer[] order = new Integer[ordered.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = Integer.valueOf(i);
        }
        // Sorts indices by position; the sort is stable, so hooks with equal positions keep
        // adapter and registration order.
        Arrays.sort(order, Comparator.comparingInt(at::get));
        for (int i : order) {
            Hook h = ordered.get(i);
            // The set is column-local only if every hook is, and needs the rule context if any
            // hook does.
            local &= h.columnLocal();
            context |= h.needsRuleContext();
            switch (h.place()) {
                case START, END -> {
                    if (h.wrapper()) {
                        throw new IllegalStateException("a wrapper at the head or return of the build");
                    }
                    (h.place() == Place.START ? start : end).add(h);
                }
                case TOP -> {
                    if (h.wrapper()) {
                        // Only one wrapper may replace each biome test, since two replacements
                        // could not both decide the result.
                        if (topWrapper != null) {
                            throw new IllegalStateException("two wrappers of the eroded badlands test");
                        }
                        topWrapper = h;
                    } else {
                        top.add(h);
                    }
                }
                case BEFORE_RULES -> {
                    if (h.wrapper()) {
                        throw new IllegalStateException("a wrapper before the rule walk");
                    }
                    rules.add(h);
                }
                case FROZEN -> {
                    if (h.wrapper()) {
                        if (frozenWrapper != null) {
                            throw new IllegalStateException("two wrappers of the frozen ocean test");
                        }
                        frozenWrapper = h;
                    } else {
                        frozen.add(h);
                    }
                }
            }
        }
        // The list order inside each place is the sorted injection order, which the run methods
        // keep.
        return new Resolved(start.toArray(new Hook[0]), top.toArray(new Hook[0]), topWrapper, rules.toArray(new Hook[0]),
                frozen.toArray(new Hook[0]), frozenWrapper, end.toArray(new Hook[0]), local, context, true);
    }

    /** The handler name of a merged {@code name(desc)}, without a {@code $mixinextras$bridge$N} suffix. */
    private static String handlerName(String nameAndDesc) {
        // Expects a descriptor starting at '('; a string without one makes substring throw.
        String name = nameAndDesc.substring(0, nameAndDesc.indexOf('('));
        // For example "a$b$mixinextras$bridge$3" becomes "a$b", so a bridged handler still matches
        // its hook suffix.
        return name.replaceFirst("\\$mixinextras\\$bridge\\$\\d+$", "");
    }

    public record Resolved(Hook[] start, Hook[] top, Hook topWrapper, Hook[] rules, Hook[] frozen, Hook frozenWrapper,
                           Hook[] end, boolean columnLocal, boolean needsRuleContext, boolean valid) {
        /**
         * NONE and INVALID differ only in valid; both carry no hooks and count as column-local.
         */
        static final Resolved NONE = new Resolved(new Hook[0], new Hook[0], null, new Hook[0], new Hook[0], null,
                new Hook[0], true, false, true);
        static final Resolved INVALID = new Resolved(new Hook[0], new Hook[0], null, new Hook[0], new Hook[0], null,
                new Hook[0], true, false, false);
        private static final Test PLAIN = Holder::is;

        /** Any recorded hook at the start, top or end. */
        boolean hasRecords() {
            for (Hook[] hooks : new Hook[][] { start, top, end }) {
                for (Hook h : hooks) {
                    if (h.record()) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static void runRecords(Hook[] hooks, Frame f) throws Throwable {
            for (Hook h : hooks) {
                if (h.record()) {
                    h.run(f);
                }
            }
        }

        /** Any contribution, wrappers included, reads the noise chunk. */
        boolean readsNoiseChunk() {
            // Wrapper slots may be null and are skipped.
            for (Hook[] hooks : new Hook[][] { start, top, rules, frozen, end, { topWrapper, frozenWrapper } }) {
                for (Hook h : hooks) {
                    if (h != null && h.readsNoiseChunk()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** The eroded badlands test site. */
        public boolean top(Frame f, ResourceKey<Biome> erodedBadlands) {
            try {
                for (Hook h : top) {
                    h.run(f);
                }
                // Non-wrapper TOP hooks always run before the test; without a wrapper the test is
                // the plain Holder.is check.
                return topWrapper != null ? topWrapper.wrap(f, erodedBadlands, PLAIN) : f.biome.is(erodedBadlands);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /** The head of {@code buildSurface}. */
        public void start(Frame f) {
            run(start, f);
        }

        /** The tail of {@code buildSurface}. */
        public void end(Frame f) {
            run(end, f);
        }

        private static void run(Hook[] hooks, Frame f) {
            try {
                for (Hook h : hooks) {
                    h.run(f);
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /** Just before the rule walk of a column. */
        public void beforeRules(Frame f) {
            try {
                for (Hook h : rules) {
                    h.run(f);
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /** The frozen ocean test site. */
        public boolean frozen(Frame f, ResourceKey<Biome> frozenOcean) {
            try {
                for (Hook h : frozen) {
                    h.run(f);
                }
                return frozenWrapper != null ? frozenWrapper.wrap(f, frozenOcean, PLAIN) : f.biome.is(frozenOcean);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * Always throws for unchecked throwables; only checked ones come back, wrapped, for the
         * caller to throw.
         */
        static RuntimeException rethrow(Throwable t) {
            if (t instanceof RuntimeException r) {
                throw r;
            }
            if (t instanceof Error e) {
                throw e;
            }
            return new RuntimeException(t);
        }
    }

    /** The {@code buildSurface} parameter types, in signature order. */
    public static final Class<?>[] BUILD_ARGS = { RandomState.class, BiomeManager.class, Registry.class, boolean.class,
            WorldGenerationContext.class, ChunkAccess.class, NoiseChunk.class, SurfaceRules.RuleSource.class };

    /** A merged handler of {@link SurfaceSystem} as a method handle. */
    public static MethodHandle handler(String name, Class<?> returnType, Class<?>... params) throws ReflectiveOperationException {
        MethodHandle h = Reflect.mergedMethod(SurfaceSystem.class, "$" + name, false, returnType, params);
        if (h == null) {
            throw new NoSuchMethodException("SurfaceSystem.*$" + name + Arrays.toString(params));
        }
        return h;
    }

    /** Injection parameter list: the eight build args, the {@link CallbackInfo}, then the given locals. */
    public static Class<?>[] injectionParams(Class<?>... locals) {
        // Copying the build args into a larger array leaves the later slots null until they are
        // filled below.
        Class<?>[] p = Arrays.copyOf(BUILD_ARGS, BUILD_ARGS.length + 1 + locals.length);
        p[BUILD_ARGS.length] = CallbackInfo.class;
        System.arraycopy(locals, 0, p, BUILD_ARGS.length + 1, locals.length);
        return p;
    }
}
