package dev.milemex.generatoraccelerator2.compat;

import com.llamalad7.mixinextras.utils.MixinInternals;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

/**
 * Mixin extension that inspects queued mixins after their target class has been transformed,
 * so handlers written by MixinExtras late injectors are seen too.
 *
 * It keeps itself behind MixinExtras in the active extension list, or late injectors are missed.
 */
public final class LateInspection implements IExtension {
    private static final Logger LOGGER = Ga2Log.get("Compat");

    /** Mixins queued per target class (internal name), inspected in postApply. */
    private static final Map<String, List<String>> PENDING = new ConcurrentHashMap<>();

    private static volatile BiConsumer<ClassNode, String> inspector;
    private static volatile boolean registered;

    private LateInspection() {}

    /** @return whether the extension is registered. */
    public static synchronized boolean register(final BiConsumer<ClassNode, String> inspect) {
        // Later calls keep the first inspector and ignore the new one.
        if (registered) return true;
        inspector = inspect;
        try {
            MixinInternals.registerExtension(new LateInspection());
            registered = true;
        } catch (final Throwable t) {
            LOGGER.warn("late mixin inspection: registration failed -> MixinExtras late injectors not inspected", t);
        }
        return registered;
    }

    public static boolean registered() { return registered; }

    /** Queues a mixin for inspection once its target class has been transformed. */
    public static void queue(final String targetClassName, final String mixinClassName) {
        // Target names are stored as internal names with '/' to match ClassNode.name in postApply.
        PENDING.computeIfAbsent(targetClassName.replace('.', '/'), k -> new CopyOnWriteArrayList<>())
                .add(mixinClassName);
    }

    @Override
    public boolean checkActive(final MixinEnvironment environment) { return true; }

    @Override
    public void preApply(final ITargetClassContext context) {
        keepBehindMixinExtras();
    }

    /**
     * Re-registers this extension when a MixinExtras extension sits after it, moving it to the end
     * of the active list. Runs per target class.
     */
    private void keepBehindMixinExtras() {
        final List<IExtension> active;
        try {
            active = MixinInternals.getExtensions().getActiveExtensions();
        } catch (final Throwable t) {
            return;
        }
        // Identity lookup: this runs on the registered instance, so -1 means it is not active and
        // nothing is moved.
        final int self = active.indexOf(this);
        if (self < 0) return;
        for (int i = self + 1; i < active.size(); i++) {
            // The match is on "mixinextras" anywhere in the class name, which covers any
            // MixinExtras extension found after this one.
            if (active.get(i).getClass().getName().contains("mixinextras")) {
                try {
                    MixinInternals.unregisterExtension(this);
                    MixinInternals.registerExtension(this);
                    LOGGER.debug("late mixin inspection moved after {}", active.get(i).getClass().getName());
                } catch (final Throwable t) {
                    LOGGER.warn("late mixin inspection: reorder after MixinExtras failed -> late injectors may be missed", t);
                }
                // One re-registration moves this extension to the end, past every later extension,
                // so the scan stops.
                return;
            }
        }
    }

    @Override
    public void postApply(final ITargetClassContext context) {
        final ClassNode node = context.getClassNode();
        // remove() means each target's queue is inspected once; mixins queued after this point
        // wait for the next transform of that class.
        final List<String> mixins = PENDING.remove(node.name);
        final var inspect = inspector;
        // Queued mixins are dropped without inspection when no inspector is set.
        if (mixins == null || inspect == null) return;
        for (final String mixin : mixins) {
            inspect.accept(node, mixin);
        }
    }

    @Override
    public void export(final MixinEnvironment env, final String name, final boolean force, final ClassNode classNode) { }
}
