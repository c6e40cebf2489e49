package dev.milemex.generatoraccelerator2.gpu.runtime;

/** Latency samples: count, total and the worst one. */
public final class Lat {

    private final java.util.concurrent.atomic.LongAdder count = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder total = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.AtomicLong max = new java.util.concurrent.atomic.AtomicLong();

    public void add(long nanos) {
        count.increment();
        total.add(nanos);
        // Retries the compare-and-set until the stored maximum is at least this sample, so
        // concurrent adds never lower it.
        for (long m = max.get(); nanos > m && !max.compareAndSet(m, nanos); m = max.get()) {
            // climb to the new maximum
        }
    }

    /** A sample measured from {@code since}. */
    public void since(long since) {
        add(System.nanoTime() - since);
    }

    public long count() {
        return count.sum();
    }

    public void reset() {
        count.reset();
        total.reset();
        // Reset is not atomic across the three fields; a concurrent add may be partly counted.
        max.set(0);
    }

    /** Average and worst, in milliseconds; {@code "-"} when there are no samples. */
    public String describe() {
        long n = count.sum();
        if (n == 0) return "-";
        // Average comes from total over count; both are read separately, so under concurrent adds
        // they may be off by a sample.
        return String.format(java.util.Locale.ROOT, "avg %.2f ms (max %.0f)", total.sum() / 1e6 / n, max.get() / 1e6);
    }
}
