package dev.milemex.generatoraccelerator2.scheduling;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

/**
 * Handlers that mixins register for the surface step body, ordered by where the
 * hook targets place them.
 *
 * <p>A mixin whose handlers cannot be created makes the whole set empty, so no part
 * of the body runs with only some of its handlers.</p>
 */
public final class StepHandlers {

    private StepHandlers() {}

    /** The context of a running step. */
    public record Frame(WorldGenContext ctx, ChunkStep step,
                        StaticCache2D<GenerationChunkHolder> cache,
                        ChunkAccess chunk, ServerLevel level, WorldGenRegion region) {}

    /** One handler injected into the step body. */
    public interface Handler {
        /** The handler's name, matched against the end of the hooked method's name. */
        String handler();

        /** Whether this runs after the call rather than before it. */
        default boolean afterCall() { return false; }

        void run(Frame frame) throws Throwable;
    }

    @FunctionalInterface
    public interface Factory {
        List<Handler> create() throws ReflectiveOperationException;
    }

    /**
     * Keyed by mixin name. Registering the same name again replaces the factory, but a handler
     * list already created is kept.
     */
    private static final Map<String, Factory> FACTORIES = new ConcurrentHashMap<>();
    private static final Map<String, List<Handler>> CREATED = new ConcurrentHashMap<>();

    private static final Handler[] NONE = new Handler[0];
    private static volatile Handler[] surface;

    public static void register(String mixin, Factory factory) {
        FACTORIES.put(mixin, factory);
        // The adapter counts as compatible only if its handlers can be created; this also caches
        // them.
        CompatAdapters.register(
            "scheduling.surfaceStepBody", mixin, () -> create(mixin) != null);
    }

    /** The handlers the mixin offers, or null if none are registered or they cannot be created. */
    private static List<Handler> create(String mixin) {
        List<Handler> handlers = CREATED.get(mixin);
        if (handlers != null) {
            return handlers;
        }
        Factory factory = FACTORIES.get(mixin);
        if (factory == null) {
            return null;
        }
        try {
            // The list is copied once, so later changes to the factory's list do not reach the
            // cached handlers.
            handlers = List.copyOf(factory.create());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ga2Log.get("Scheduling").warn("step adapter for {} incompatible: {}", mixin, e.toString());
            return null;
        }
        // Only successes are cached; a failing factory is retried, and warns again, on every call.
        CREATED.put(mixin, handlers);
        return handlers;
    }

    /**
     * The handlers for the surface step body, in the order of their hook positions.
     * Null if there are none.
     */
    public static Handler[] surface() {
        // Resolved at most once per published value. Racing threads may each resolve, and the last
        // write wins.
        Handler[] s = surface;
        if (s == null) {
            s = resolve();
            surface = s;
        }
        // NONE is cached to mean "resolved, nothing", so an empty result is not resolved again,
        // but callers receive null.
        return s.length == 0 ? null : s;
    }

    private static Handler[] resolve() {
        List<HookTargets.Handled> handled = HookTargets.handled("scheduling.surfaceStepBody");
        if (handled.isEmpty()) {
            return NONE;
        }
        List<Handler> ordered = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        for (String mixin : HookTargets.handledMixins("scheduling.surfaceStepBody")) {
            List<Handler> handlers = create(mixin);
            if (handlers == null) {
                // One mixin that cannot be created empties the whole set, so the body never runs
                // with only part of its handlers.
                return NONE;
            }
            for (Handler h : handlers) {
                // A handler takes the earliest hook position of its mixin whose name ends in "$" +
                // handler(); a handler with no matching hook is left out.
                int position = Integer.MAX_VALUE;
                for (HookTargets.Handled c : handled) {
                    if (c.mixin().equals(mixin) && handlerName(c.method()).endsWith("$" + h.handler())) {
                        position = Math.min(position, c.at());
                    }
                }
                if (position == Integer.MAX_VALUE) {
                    continue;
                }
                ordered.add(h);
                at.add(position);
            }
        }
        // Sorts indices by position and not the handlers themselves, because Handler has no order
        // of its own; equal positions keep registration order, since the sort is stable.
        Integer[] order = new Integer[ordered.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingInt(at::get));
        Handler[] out = new Handler[order.length];
        for (int i = 0; i < order.length; i++) {
            out[i] = ordered.get(order[i]);
        }
        return out;
    }

    /**
     * Runs only the handlers whose afterCall equals after, in array order. Unchecked throwables
     * pass through unchanged, and checked ones are wrapped.
     */
    static void run(Handler[] handlers, Frame frame, boolean after) {
        try {
            for (Handler h : handlers) {
                if (h.afterCall() == after) {
                    h.run(frame);
                }
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The method name without its descriptor and without a MixinExtras bridge suffix. */
    private static String handlerName(String nameAndDesc) {
        // Expects a descriptor after the name; with no '(' the substring call throws.
        String name = nameAndDesc.substring(0, nameAndDesc.indexOf('('));
        // Strips a trailing "$mixinextras$bridge$<digits>" so a bridged handler matches the same
        // name as the plain one.
        return name.replaceFirst("\\$mixinextras\\$bridge\\$\\d+$", "");
    }

    /** A static handler merged into ChunkStatusTasks whose name ends in {@code $name}. */
    public static MethodHandle staticHandler(String name, Class<?>... params) throws ReflectiveOperationException {
        // Looks for a static void method on ChunkStatusTasks whose name ends in "$" + name; a
        // missing one becomes NoSuchMethodException, which create reports as incompatible.
        MethodHandle h = Reflect.mergedMethod(ChunkStatusTasks.class, "$" + name, true, void.class, params);
        if (h == null) {
            throw new NoSuchMethodException("ChunkStatusTasks.*$" + name + Arrays.toString(params));
        }
        return h;
    }
}
