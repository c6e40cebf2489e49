package dev.milemex.generatoraccelerator2.scheduling;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;
import net.minecraft.ReportedException;
import net.minecraft.util.thread.BlockableEventLoop;

import org.slf4j.Logger;

/**
 * Dedicated single-thread executors: one daemon thread over an unbounded queue, reaped after 30s idle.
 *
 * <p>Priority is min(7, creator's). An uncaught throwable on such a thread is logged with a crash report
 * and relayed through {@link BlockableEventLoop#relayDelayCrash}.</p>
 */
public final class MailboxThreads {
    private MailboxThreads() {
    }

    private static final Logger LOGGER = Ga2Log.get("Scheduling");

    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * A new executor backed by its own thread, named {@code name #id}.
     */
    public static Executor dedicated(final String name) {
        final int id = IDS.incrementAndGet();
        // Caps priority at 7 so mailbox threads never outrank the watch thread at 10.
        final int priority = Math.min(Thread.MAX_PRIORITY - 3, Thread.currentThread().getPriority());
        // Single worker with an unbounded queue: tasks run strictly in submission order and
        // submission never rejects.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
            final Thread thread = new Thread(runnable, name + " #" + id);
            thread.setDaemon(true);
            thread.setPriority(priority);
            thread.setUncaughtExceptionHandler(MailboxThreads::onException);
            return thread;
        });
        // Lets the sole thread die after 30s idle; the next task starts a new one.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** Report a crashed task and let the server relay it as a crash report. */
    private static void onException(final Thread thread, final Throwable throwable) {
        // Unwraps CompletionException so the report names the real cause.
        final Throwable cause = throwable instanceof CompletionException completion && completion.getCause() != null
                ? completion.getCause() : throwable;
        final CrashReport report = cause instanceof ReportedException reported
                ? reported.getReport() : CrashReport.forThrowable(cause, "Exception on worker thread");
        report.addCategory("ThreadInfo").setDetail("Name", thread.getName());
        LOGGER.error("uncaught exception on {}\n{}", thread.getName(), report.getFriendlyReport(ReportType.CRASH));
        BlockableEventLoop.relayDelayCrash(report);
    }
}
