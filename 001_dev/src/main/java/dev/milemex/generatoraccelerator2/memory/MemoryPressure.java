package dev.milemex.generatoraccelerator2.memory;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.HashSet;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.slf4j.Logger;

/**
 * Sees that the heap is nearly full, from the JVM's own GC notifications.
 *
 * <p>The heap in use right after a collection is measured, as the minimum over
 * the last {@value #SAMPLES} collections. Once it is above {@link #HIGH} of the
 * maximum heap the flag is set, and once below {@link #LOW} it is released again;
 * the gap between them keeps the flag from flapping. Each change writes one log
 * line; entering pressure also trims the caches at once.
 */
public final class MemoryPressure {

    private MemoryPressure() {
    }

    private static final Logger LOGGER = Ga2Log.get("Memory");

    /** {@code com.sun.management.GarbageCollectionNotification.GARBAGE_COLLECTION_NOTIFICATION}. */
    private static final String GC_NOTIFICATION = "com.sun.management.gc.notification";

    /**
     * The heap share after a collection above which memory counts as under
     * pressure; set by the system property
     * {@code generatoraccelerator2.memoryPressure}, {@code 0} or less switches it off.
     */
    static final double HIGH = Double.parseDouble(
            System.getProperty("generatoraccelerator2.memoryPressure", "0.85"));

    /** Below this share the pressure is released again. */
    static final double LOW = HIGH - 0.15;

    /** How many collections are remembered; their minimum is compared. */
    static final int SAMPLES = 8;

    /** Whether the heap is under pressure. */
    private static volatile boolean high;

    /** Ring of the last {@link #SAMPLES} heap uses after collection. */
    private static final long[] after = new long[SAMPLES];

    private static int next;

    private static int count;

    /** Which memory pools count as heap. */
    private static final Set<String> HEAP_POOLS = new HashSet<>();

    private static boolean installed;

    /**
     * @return whether the heap is under pressure: a volatile read and nothing else.
     */
    public static boolean high() {
        return high;
    }

    /**
     * Subscribes to the GC notifications; idempotent, and does nothing when
     * {@link #HIGH} is switched off.
     */
    public static synchronized void install() {
        // The installed flag is set before the work is done, so a failed install is never tried
        // again.
        if (installed || HIGH <= 0) {
            return;
        }
        installed = true;
        try {
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                if (pool.getType() == MemoryType.HEAP) {
                    HEAP_POOLS.add(pool.getName());
                }
            }
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (gc instanceof NotificationEmitter emitter) {
                    // Only collectors that emit notifications are listened to; with none of them
                    // the flag stays false.
                    emitter.addNotificationListener((n, handback) -> collected(n), null, null);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Without notifications there is no pressure signal; carry on without it.
            LOGGER.info("no collection notifications ({}) -> memory pressure off", e.toString());
        }
    }

    /** A collection is over; sums the heap in use after it. Unexpected data is ignored. */
    private static void collected(Notification n) {
        // Called on the JMX notification thread; anything other than a GC notification with
        // composite data is ignored.
        if (!GC_NOTIFICATION.equals(n.getType())
                || !(n.getUserData() instanceof CompositeData info)) {
            return;
        }
        // Sum 'used' after the collection across all heap pools from gcInfo.memoryUsageAfterGc.
        long used = 0;
        try {
            CompositeData gcInfo = (CompositeData) info.get("gcInfo");
            TabularData usage = (TabularData) gcInfo.get("memoryUsageAfterGc");
            for (Object row : usage.values()) {
                CompositeData entry = (CompositeData) row;
                if (HEAP_POOLS.contains((String) entry.get("key"))) {
                    // Only pools that were heap at install are summed; non-heap pools are left out
                    // of the used total.
                    used += (Long) ((CompositeData) entry.get("value")).get("used");
                }
            }
        } catch (RuntimeException e) {
            // An unexpected structure drops this sample instead of throwing into the notification
            // thread.
            return;
        }
        update(used, Runtime.getRuntime().maxMemory());
    }

    /** Records one collection and updates the flag. */
    static synchronized void update(long used, long max) {
        after[next] = used;
        // next wraps from 7 back to 0, overwriting the oldest of the 8 samples.
        next = (next + 1) % SAMPLES;
        if (count < SAMPLES) {
            count++;
        }
        // Decide only once the ring is full and the maximum heap is known.
        if (count < SAMPLES || max <= 0 || max == Long.MAX_VALUE) {
            return;
        }

        // The minimum over the ring means eight collections in a row must all stay above HIGH
        // before the flag is set.
        long low = Long.MAX_VALUE;
        for (long v : after) {
            low = Math.min(low, v);
        }
        // For example, a lowest use of 3.5 GB out of a 4 GB maximum gives 0.875, above the default
        // 0.85.
        double share = (double) low / max;
        if (!high && share > HIGH) {
            high = true;
            LOGGER.warn("heap {}% of {} MB after GC -> GA2 caches reduced", Math.round(share * 100), max >> 20);
            // Trim right now instead of waiting for the next period.
            IdleTrims.trimAll();
        } else if (high && share < LOW) {
            high = false;
            LOGGER.info("heap {}% of {} MB after GC -> GA2 caches back to normal", Math.round(share * 100), max >> 20);
        }
    }
}
