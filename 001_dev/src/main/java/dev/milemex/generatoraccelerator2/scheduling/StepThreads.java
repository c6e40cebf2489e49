package dev.milemex.generatoraccelerator2.scheduling;

import dev.milemex.generatoraccelerator2.features.region.RegionRefs;

import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Per-thread state of the steps running on this thread.
 */
public final class StepThreads {

    private StepThreads() {}

    /** How deep this thread is in {@link #runOnMailbox}. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /** How deep this thread is in {@link #vanilla}. */
    private static final ThreadLocal<int[]> VANILLA = ThreadLocal.withInitial(() -> new int[1]);

    /** The blender of the step on this thread, or null between steps. */
    private static final ThreadLocal<Blender[]> BLENDER =
        ThreadLocal.withInitial(() -> new Blender[1]);

    /** Runs the body with {@code blender} as this thread's step blender. */
    public static void withBlender(Blender blender, Runnable body) {
        Blender[] slot = BLENDER.get();
        Blender previous = slot[0];
        slot[0] = blender;
        try {
            body.run();
        } finally {
            slot[0] = previous;
        }
    }

    public static Blender stepBlender() {
        return BLENDER.get()[0];
    }

    /** Lock for bodies run after the server has stopped. Only its monitor is used. */
    private static final Object STOPPED = new Object();

    /** Whether this thread is inside {@link #runOnMailbox}. */
    public static boolean onVanillaMailbox() {
        return DEPTH.get()[0] > 0;
    }

    /** Runs a mailbox task; region refs are released when the outermost one ends. */
    public static <T> T runOnMailbox(Supplier<T> body) {
        // Only the outermost call releases region refs, so nested mailbox tasks keep the refs of
        // the enclosing task.
        int[] depth = DEPTH.get();
        depth[0]++;
        try {
            return body.get();
        } finally {
            // The depth is decremented in finally, so an exception does not leave this thread
            // counted as on the mailbox.
            if (--depth[0] == 0) {
                RegionRefs.release();
            }
        }
    }

    /** Whether this thread is inside {@link #vanilla}. */
    public static boolean runningVanilla() {
        return VANILLA.get()[0] > 0;
    }

    public static <T> T vanilla(Supplier<T> body) {
        int[] depth = VANILLA.get();
        depth[0]++;
        try {
            return body.get();
        } finally {
            depth[0]--;
        }
    }

    /**
     * Runs the body directly while the server is running, and under one lock once
     * it has stopped, so those bodies do not overlap.
     */
    public static <T> T guarded(MinecraftServer server, Supplier<T> body) {
        // While running, bodies may overlap. After a stop, all bodies share the STOPPED monitor.
        if (server.isRunning()) {
            return body.get();
        }
        synchronized (STOPPED) {
            return body.get();
        }
    }

    /** Renames the thread to {@code name} while the task runs, only in the development environment. */
    public static Runnable named(String name, Runnable body) {
        // The wrapper is built even outside the IDE, but there named returns body unchanged, so
        // body runs as is.
        Supplier<Void> named = named(name, () -> {
            body.run();
            return null;
        });
        return SharedConstants.IS_RUNNING_IN_IDE ? named::get : body;
    }

    public static <T> Supplier<T> named(String name, Supplier<T> body) {
        if (!SharedConstants.IS_RUNNING_IN_IDE) {
            return body;
        }
        return () -> {
            Thread thread = Thread.currentThread();
            String old = thread.getName();
            // The old name is restored in finally, so pool threads do not keep a step's name after
            // an exception.
            thread.setName(name);
            try {
                return body.get();
            } finally {
                thread.setName(old);
            }
        };
    }
}
