/*
 * Submits four supplyAsync tasks to RingSearches.executor(), each returning its ring number
 * squared; the first blocks on a latch. The test checks that the first runs alone on a thread
 * named "GA2 ring searches" at minimum priority and that the others stay queued behind it. After
 * RingSearches.hurry(), the queued searches finish on other threads while the first is still
 * blocked.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The ring-position searches RingSearchesMixin hands to RingSearches.executor(), and its hurry. */
class RingSearchesTest {

    @Test
    void searchesRunOneAtATimeInTheBackgroundUntilSomeoneWaits() throws Exception {
        // running counts the tasks currently inside their body; most keeps the highest value
        // running reached.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<String> threads = new CopyOnWriteArrayList<>();
        CountDownLatch firstStarted = new CountDownLatch(1);
        CountDownLatch releaseFirst = new CountDownLatch(1);
        List<CompletableFuture<Integer>> rings = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int ring = i;
            rings.add(CompletableFuture.supplyAsync(() -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                // Each entry records the running thread's name and priority, in the order the
                // tasks start.
                threads.add(Thread.currentThread().getName() + "/" + Thread.currentThread().getPriority());
                if (ring == 0) {
                    firstStarted.countDown();
                    try {
                        releaseFirst.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                running.decrementAndGet();
                // Squaring makes each result identify its ring: 0, 1, 4, 9.
                return ring * ring;
            }, RingSearches.executor()));
        }
        assertTrue(firstStarted.await(5, TimeUnit.SECONDS));
        // the first runs alone at the lowest priority; the others wait behind it
        assertEquals(List.of("GA2 ring searches/" + Thread.MIN_PRIORITY), threads);
        Thread.sleep(100);
        // After 100 ms ring 1 is still waiting behind the blocked first search.
        assertFalse(rings.get(1).isDone());

        // a structure lookup needs the positions: the waiting searches go to the worker pool at once
        RingSearches.hurry();
        for (int i = 1; i < 4; i++) assertEquals(i * i, rings.get(i).get(5, TimeUnit.SECONDS));
        // Ring 0 is still held by its latch while the others have finished.
        assertFalse(rings.get(0).isDone());
        // Skipping the first entry, no other search ran on the ring-search thread.
        assertTrue(threads.stream().skip(1).noneMatch(t -> t.startsWith("GA2 ring searches")), threads.toString());
        releaseFirst.countDown();
        assertEquals(0, rings.get(0).get(5, TimeUnit.SECONDS));
        // The first search was still inside its body while the others ran, so at least two
        // overlapped.
        assertTrue(most.get() >= 2);
    }
}
