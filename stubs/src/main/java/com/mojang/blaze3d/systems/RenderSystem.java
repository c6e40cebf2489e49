// Stand-in for blaze3d's RenderSystem: the render thread and the calls queued for it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static final Queue<RenderCall> RECORDED = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /** Queues the call for the render thread. */
    public static void recordRenderCall(RenderCall call) {
        // Queued calls never run here; blaze3d runs them on the render thread.
        RECORDED.add(call);
    }

    /** A shared index buffer for the quad and line index patterns. */
    public static final class AutoStorageIndexBuffer {
    }
}
