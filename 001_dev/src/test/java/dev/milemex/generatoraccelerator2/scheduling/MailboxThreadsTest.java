/*
 * Checks the executors returned by MailboxThreads.dedicated. The first test queues 100 numbered
 * tasks and expects them to run in submission order, all on one daemon thread whose name is the
 * given label followed by " #". The second throws from one task and expects two things: a later
 * task on the same mailbox still runs, and the thrown exception becomes the crash that the server
 * loop's side reads through Loop.relayed().
 */
package dev.milemex.generatoraccelerator2.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.minecraft.CrashReport;
import net.minecraft.util.thread.BlockableEventLoop;

import org.junit.jupiter.api.Test;

/** The executors ChunkMapMailboxMixin gives a dimension's chunk scheduler and light mailbox. */
class MailboxThreadsTest {

    /** The server loop's side: reads the crash a worker relayed. */
    private abstract static class Loop extends BlockableEventLoop {
        /**
         * Loop is abstract and never instantiated here. It only lets this code read the static
         * delayedCrash field inherited from BlockableEventLoop, which holds whichever crash a
         * worker last stored.
         */
        static CrashReport relayed() {
            return delayedCrash;
        }
    }

    @Test
    void tasksRunInOrderOnTheDimensionsOwnThread() throws Exception {
        Executor mailbox = MailboxThreads.dedicated("GA2 Light (minecraft:overworld)");
        List<Integer> order = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // One count per task, so the await below passes only after all 100 tasks have run.
        CountDownLatch done = new CountDownLatch(100);
        for (int i = 0; i < 100; i++) {
            // The loop counter changes on each pass, so each lambda gets its own effectively final
            // copy.
            int n = i;
            mailbox.execute(() -> {
                order.add(n);
                threads.add(Thread.currentThread());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Any reordering fails here, for example 1 landing at index 0 instead of 0.
        for (int i = 0; i < 100; i++) assertEquals(i, order.get(i));
        // Every task must have run on the very thread that ran the first task.
        assertTrue(threads.stream().allMatch(t -> t == threads.get(0)));
        // The actual thread name is passed as the failure message, so a mismatch shows what the
        // thread was called.
        assertTrue(threads.get(0).getName().startsWith("GA2 Light (minecraft:overworld) #"), threads.get(0).getName());
        assertTrue(threads.get(0).isDaemon());
    }

    @Test
    void aCrashedTaskIsRelayedToTheServerAndTheMailboxGoesOn() throws Exception {
        Executor mailbox = MailboxThreads.dedicated("GA2 Chunk Scheduler (minecraft:the_nether)");
        IllegalStateException failure = new IllegalStateException("broken task");
        mailbox.execute(() -> {
            throw failure;
        });
        CountDownLatch after = new CountDownLatch(1);
        // This task runs after the throwing one, so its countdown proves the mailbox kept working
        // past the failure.
        mailbox.execute(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
        // The crash may be stored after the latch opens, so this polls every 10 ms for up to 5 s,
        // expressed in nanoseconds. It compares by identity because the static field may still
        // hold a crash from another task.
        long until = System.nanoTime() + 5_000_000_000L;
        while ((Loop.relayed() == null || Loop.relayed().getException() != failure) && System.nanoTime() < until) Thread.sleep(10);
        assertSame(failure, Loop.relayed().getException());
    }
}
