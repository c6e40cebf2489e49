package dev.milemex.generatoraccelerator2.parallellight;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;

/**
 * GA2's own pool of light helper threads, shared by all dimensions.
 *
 * <p>Jobs own helpers directly: a helper is reserved by at most one job at a time and returns to idle once it has
 * finished that job's work, so several jobs can use different helpers at the same time.
 */
final class LightWorkerPool {

    private static final Logger LOGGER = Ga2Log.get("Light");

    private static volatile LightWorkerPool instance;

    private final Helper[] helpers;

    private LightWorkerPool(final Helper[] helpers) {
        this.helpers = helpers;
    }

    /**
     * The pool, holding at least {@code helperCount} threads. A smaller pool is replaced by a bigger one that keeps
     * the existing threads.
     */
    static LightWorkerPool get(final int helperCount) {
        LightWorkerPool pool = instance;

        // Fast path without the lock: a pool already large enough is returned as is, and the
        // volatile read sees a fully built pool.
        if (pool != null && pool.helpers.length >= helperCount) {
            return pool;
        }

        synchronized (LightWorkerPool.class) {
            pool = instance;

            // Checked again under the lock, since another thread may have grown the pool between
            // the first check and the lock.
            if (pool == null || pool.helpers.length < helperCount) {
                final Helper[] helpers = new Helper[helperCount];
                final int existing = pool == null ? 0 : pool.helpers.length;

                if (existing > 0) {
                    // Existing helpers are carried over into the bigger pool, not replaced, so
                    // threads already reserved by running jobs keep their place and no thread is
                    // started twice.
                    System.arraycopy(pool.helpers, 0, helpers, 0, existing);
                }

                // The calling thread's priority, capped at 7.
                final int priority = Math.min(7, Thread.currentThread().getPriority());

                for (int i = existing; i < helperCount; ++i) {
                    // Helper names are 1-based: the first new helper in a pool of 2 growing to 4
                    // is "GA2 Light Helper #3".
                    helpers[i] = new Helper(i + 1, priority);
                }

                pool = new LightWorkerPool(helpers);
                instance = pool;
            }

            return pool;
        }
    }

    /**
     * Hands out up to {@code count} idle helpers, reserved so no other job can take them.
     *
     * <p>Returns fewer — or none — when the others are reserved by jobs still running.
     */
    Helper[] reserve(final int count) {
        final List<Helper> reserved = new ArrayList<>(count);

        for (final Helper helper : this.helpers) {
            if (reserved.size() >= count) {
                break;
            }

            // The compare-and-set from IDLE to RESERVED makes sure two jobs reserving at the same
            // time never get the same helper.
            if (helper.state.compareAndSet(Helper.IDLE, Helper.RESERVED)) {
                reserved.add(helper);
            }
        }

        // May be empty, and the caller has to handle running with no helpers.
        return reserved.toArray(new Helper[0]);
    }

    /** One pool thread. It goes back to idle once it has run the work of the job that started it. */
    static final class Helper implements Runnable {

        static final int IDLE = 0;
        static final int RESERVED = 1;

        final AtomicInteger state = new AtomicInteger(IDLE);

        private volatile Propagator task;

        private final Thread thread;

        Helper(final int index, final int priority) {
            this.thread = new Thread(this, "GA2 Light Helper #" + index);
            this.thread.setDaemon(true);
            this.thread.setPriority(priority);
            this.thread.setUncaughtExceptionHandler((t, error) -> LOGGER.error("uncaught exception on {}",
                    t.getName(), error));
            this.thread.start();
        }

        /** Hands the helper a propagator to run and wakes it. */
        void start(final Propagator propagator) {
            this.task = propagator;
            // Unpark after the volatile write to task, so the helper sees the task when it wakes;
            // an unpark that comes before the park is kept as a permit and is not lost.
            LockSupport.unpark(this.thread);
        }

        @Override
        public void run() {
            for (;;) {
                final Propagator propagator = this.task;

                if (propagator == null) {
                    // park can return without a reason, so the loop reads task again instead of
                    // assuming work has come.
                    LockSupport.park(this);
                    continue;
                }

                // Cleared before the work runs, so the same propagator never runs twice when the
                // loop goes round again.
                this.task = null;

                try {
                    propagator.work();
                } catch (final Throwable e) {
                    // A failure goes to the job instead of killing the thread, so the helper stays
                    // in the pool.
                    propagator.job.fail(e);
                } finally {
                    // Set back to IDLE before helperDone, so once the job sees all helpers done,
                    // each of them can be reserved again.
                    this.state.set(IDLE);
                    propagator.job.helperDone();
                }
            }
        }
    }
}
