// Stand-in for Minecraft's BlockableEventLoop: only the members this project calls.
package net.minecraft.util.thread;

import net.minecraft.CrashReport;

public abstract class BlockableEventLoop {
    /** The crash a worker thread relayed, for the owning loop to raise. */
    protected static volatile CrashReport delayedCrash;

    /** Keeps a crash from a worker thread so the owning loop can raise it later. */
    public static void relayDelayCrash(CrashReport report) { delayedCrash = report; }
}
