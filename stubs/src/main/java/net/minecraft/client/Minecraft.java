// Stand-in for Minecraft's Minecraft (the client): its thread, its task queue and its screen.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;

    private final Thread gameThread;
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private volatile Screen screen;

    /** Made on the client thread, which it keeps as its game thread. */
    public Minecraft() {
        this.gameThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Queues the task for the client thread. */
    public void schedule(Runnable task) {
        // Tasks are only queued in this stub; Minecraft runs them on its client thread.
        pending.add(task);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
