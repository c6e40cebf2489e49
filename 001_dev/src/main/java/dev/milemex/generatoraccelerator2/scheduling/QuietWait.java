package dev.milemex.generatoraccelerator2.scheduling;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

/**
 * Waits for a future by parking the calling thread until the future completes, the timeout passes, or the thread is
 * interrupted. The thread that completes the future unparks the waiter.
 */
public final class QuietWait {

    private QuietWait() {}

    public static <T> T get(CompletableFuture<T> future, long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (!future.isDone()) {
            Thread waiter = Thread.currentThread();
            // Runs on whichever thread completes the future.
            future.whenComplete((r, e) -> LockSupport.unpark(waiter));
            // Tracks the time left until the deadline.
            var wait = new JvmStalls.Wait(TimeUnit.MILLISECONDS.toNanos(timeoutMs));
            while (!future.isDone()) {
                long left = wait.left();
                // A timeout of 0 on an unfinished future fails on the first pass.
                if (left == 0) throw new TimeoutException();
                // parkNanos may return spuriously, so the loop checks completion and time left
                // again.
                LockSupport.parkNanos(future, left);
                // Clears the interrupt flag before throwing, per Thread.interrupted.
                if (Thread.interrupted()) throw new InterruptedException();
            }
        }
        // Completed by now, so get does not block; it rethrows a failure as ExecutionException.
        return future.get();
    }
}
