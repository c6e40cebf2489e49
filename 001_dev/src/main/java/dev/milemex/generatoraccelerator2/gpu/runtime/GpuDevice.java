package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;

/**
 * One OpenCL device and the single thread that talks to it.
 *
 * <p>Submitted tasks and registered pumps run on that thread. It parks when there is nothing to do.
 */
public final class GpuDevice {

    static final Logger LOGGER = Ga2Log.get("GPU");

    /**
     * All fields belong to this device; the context and queues are released only by close, on the
     * device thread.
     */
    public final ClApi cl;
    public final ClDeviceInfo info;
    public final long context;
    public final long queue;

    /** A second queue, or {@link #queue} when the sideQueue property turns it off. */
    public final long sideQueue;

    /** A queue of its own, created without profiling. */
    public final long hostQueue;

    /** The region pool's first queue, or {@link #queue} when the regionQueue property turns it off. */
    public final long regionQueue;

    /** Every queue the region pool uses; the first is {@link #regionQueue}. */
    public final long[] regionQueues;

    /** A description of how the OpenCL library was loaded. */
    public final String binding;

    private final Thread thread;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Copy-on-write: the loop iterates it while other threads add and remove pumps. */
    private final java.util.concurrent.CopyOnWriteArrayList<Pump> pumps = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    /** Set once the thread has exited; from then on submitted tasks run on the submitting thread. */
    private volatile boolean stopped;

    GpuDevice(ClApi cl, ClDeviceInfo info, String binding) {
        this.cl = cl;
        this.info = info;
        this.binding = binding;
        this.context = cl.createContext(info.platform(), info.device());
        // Profiling on this and the other device queues follows the profile system property;
        // hostQueue is always made without it.
        this.queue = cl.createQueue(context, info.device(), Boolean.getBoolean("generatoraccelerator2.gpu.profile"));
        this.sideQueue = Boolean.parseBoolean(System.getProperty(
                "generatoraccelerator2.gpu.sideQueue", "true"))
                ? cl.createQueue(context, info.device(), Boolean.getBoolean("generatoraccelerator2.gpu.profile"))
                : queue;
        this.hostQueue = cl.createQueue(context, info.device(), false);
        this.regionQueue = Boolean.parseBoolean(System.getProperty(
                "generatoraccelerator2.gpu.regionQueue", "true"))
                ? cl.createQueue(context, info.device(), Boolean.getBoolean("generatoraccelerator2.gpu.profile"))
                : queue;
        // Further queues for the region pool, unless the region queue is the main queue.
        int nRegion = regionQueue == queue ? 1 : Math.max(1, Integer.getInteger(
                "generatoraccelerator2.gpu.regionQueues", 3));
        this.regionQueues = new long[nRegion];
        regionQueues[0] = regionQueue;
        for (int i = 1; i < nRegion; i++) {
            regionQueues[i] = cl.createQueue(context, info.device(),
                    Boolean.getBoolean("generatoraccelerator2.gpu.profile"));
        }
        this.thread = new Thread(this::loop, "GA2 GPU");
        this.thread.setDaemon(true);
        // The CL layer can wake this thread, so a parked loop notices finished work before its
        // timeout.
        cl.setWaker(this::wake);
        thread.start();
    }

    /** Wakes the device thread. */
    public void wake() {
        LockSupport.unpark(thread);
    }

    /** Runs {@code task} on the device thread. After the thread has exited, it runs here instead. */
    public void submit(Runnable task) {
        tasks.add(task);
        // Checked after the add: if the thread set stopped meanwhile, its final drain or this one
        // runs the task, so none is lost.
        if (stopped) {
            // No thread left: run the backlog (this task included) here.
            synchronized (tasks) {
                runTasks();
            }
        } else {
            wake();
        }
    }

    /** Releases run first when the device closes. */
    private final java.util.List<Runnable> closers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void onClose(Runnable closer) {
        closers.add(closer);
    }

    /** Runs the closers, drains every queue, then releases the queues and the context, on the device
     * thread. */
    public void close() {
        // Runs as a task so that release happens on the device thread, after tasks queued before
        // it.
        submit(() -> {
            for (Runnable c : closers) {
                try {
                    c.run();
                } catch (RuntimeException e) {
                    LOGGER.warn("release on close failed", e);
                }
            }
            closers.clear();
            // A set, because disabled side and region queues are the main queue and must be
            // finished and released once.
            java.util.Set<Long> all = new java.util.LinkedHashSet<>();
            all.add(queue);
            all.add(sideQueue);
            all.add(hostQueue);
            for (var q : regionQueues) all.add(q);
            // Finishing can fail per queue; failures are ignored so every queue is still released.
            for (var q : all) try { cl.finish(q); } catch (RuntimeException ignored) { /* best effort */ }
            for (var q : all) cl.releaseQueue(q);
            cl.releaseContext(context);
            pumps.clear();
            // The loop exits after this task; later submits run on the caller.
            running = false;
            LOGGER.info("closed: {}", info.name().trim());
        });
    }

    private void runTasks() {
        Runnable t;
        while ((t = tasks.poll()) != null) {
            try {
                // Any failure is logged and the drain goes on with the next task, so one bad task
                // cannot stop the thread.
                t.run();
            } catch (Throwable e) {
                LOGGER.error("task failed", e);
            }
        }
    }

    public void addPump(Pump pump) {
        pumps.add(pump);
        wake();
    }

    public void removePump(Pump pump) {
        pumps.remove(pump);
    }

    private void loop() {
        while (running) {
            runTasks();
            // Close has just run: the pumps must not run against released queues.
            if (!running) break;

            // Each pump reports how long it can wait; the thread parks for the shortest, at most 50 ms.
            long wait = 50_000_000L;
            for (Pump p : pumps) {
                try {
                    wait = Math.min(wait, p.pump(System.nanoTime()));
                } catch (Throwable e) {
                    LOGGER.error("pump failed", e);
                    // A failing pump is dropped for good rather than retried each cycle.
                    pumps.remove(p);
                }
            }
            // Parks only when no task arrived during the cycle; a pump returning 0 or less keeps
            // the thread spinning.
            if (wait > 0 && tasks.isEmpty()) LockSupport.parkNanos(this, wait);
        }
        // Tasks submitted while the thread was exiting run here.
        stopped = true;
        synchronized (tasks) {
            runTasks();
        }
    }

    public String describe() {
        return info.describe() + ", " + binding;
    }

    /* ----------------------------------------------------------------------
     * The debug spin: extra device time per generated chunk, set in microseconds by the debugSpinUs
     * property. Off by default.
     */
    public static final double DEBUG_SPIN_US =
            Double.parseDouble(System.getProperty("generatoraccelerator2.gpu.debugSpinUs", "0"));

    private static final String SPIN_SOURCE =
            "__kernel void k_spin(__global uint* sink, uint n) { uint x = get_global_id(0) * 2654435761u + 1u; for (uint i = 0; i < n; i++) { x = x * 1664525u + 1013904223u; } if (x == 0x9e3779b9u) { sink[0] = x; } }";

    private long spinProgram, spinKernel, spinSink, spinGlobal;
    private double spinItersPerUs;

    /** Issues the debug spin for {@code chunks} chunks on {@code queue}. No-op unless the spin is on. */
    public void debugSpin(long queue, double chunks) {
        if (DEBUG_SPIN_US <= 0 || chunks <= 0) return;
        // Built lazily on first use, on the calling thread; spinKernel staying 0 until then marks
        // it unbuilt.
        if (spinKernel == 0) {
            spinProgram = cl.buildProgram(context, info.device(), SPIN_SOURCE, "",
                    new StringBuilder());
            spinKernel = cl.createKernel(spinProgram, "k_spin");
            // 1 = CL_MEM_READ_WRITE
            spinSink = cl.createBuffer(context, 1L, 16);
            spinGlobal = info.computeUnits() * 2048L;
            cl.argMem(spinKernel, 0, spinSink);

            // Timed once on the host queue: a warm-up launch, then a timed one that sets the iterations
            // per microsecond.
            int n = 256 * 1024;
            spin(hostQueue, n);
            cl.finish(hostQueue);
            long t = System.nanoTime();
            spin(hostQueue, n);
            cl.finish(hostQueue);
            // Iterations per microsecond from one timed launch; the elapsed time is held at least
            // 1 µs, so a very fast launch gives at most n per µs.
            spinItersPerUs = n / Math.max(1.0, (System.nanoTime() - t) / 1e3);
            onClose(() -> {
                cl.releaseKernel(spinKernel);
                cl.releaseProgram(spinProgram);
                cl.releaseMem(spinSink);
            });
            LOGGER.info("debug spin: {} iterations per µs -> {} µs more device time per chunk",
                    String.format(Locale.ROOT, "%.1f", spinItersPerUs), DEBUG_SPIN_US);
        }
        // Iterations = chunks × microseconds per chunk × rate, e.g. 2 chunks × 10 µs × 50 per µs =
        // 1000; clamped to int.
        spin(queue, (int) Math.min(Integer.MAX_VALUE,
                Math.round(chunks * DEBUG_SPIN_US * spinItersPerUs)));
    }

    private void spin(long queue, int n) {
        cl.argInt(spinKernel, 1, n);
        // The launch event is released at once; completion is observed only through the queue.
        cl.releaseEvent(cl.launch(queue, spinKernel, spinGlobal, 64));
    }

    public interface Pump {
        /** One cycle of work, given the current time. Returns the nanoseconds until this pump wants to run
         * again. */
        long pump(long nanos);
    }
}
