package dev.milemex.generatoraccelerator2.scheduling;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Read/write locks on chunk squares and the live accounting over them.
 * A request holds a shared read lock on one set of chunks and an exclusive write lock on another;
 * two requests conflict iff one's write set overlaps the other's read or write set.
 *
 * <p>One instance per {@link ServerLevel} (see {@link #of}): chunk keys are per-dimension coordinates, so
 * a single shared map would make chunks of different dimensions collide. {@link #totals()} and
 * {@link #occupancy()} sum over every level.</p>
 *
 * <p>Non-conflicting requests run concurrently. A conflicting request is <b>parked</b>, not spun on:
 * {@link #acquireOrPark} reports failure without waiting, and {@link #release} retries parked requests
 * ordered by their level, then arrival, and grants the ones that now fit, running their callbacks.</p>
 */
public final class AreaLocks {
    /**
     * Weak keys let an unloaded level's locks be collected; the synchronized wrapper guards
     * computeIfAbsent, and iteration still needs the BY_LEVEL monitor held.
     */
    private static final Map<ServerLevel, AreaLocks> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final LongOpenHashSet writeHeld = new LongOpenHashSet();
    /**
     * Per chunk, how many requests hold it for read; entries are removed at zero so containsKey
     * means held.
     */
    private final Long2IntOpenHashMap readHeld = new Long2IntOpenHashMap();
    /** chunk -> requests parked on it; a request stays listed under each of its chunks until it is unparked. */
    private final Long2ObjectOpenHashMap<ArrayList<Request>> waitingRead = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<ArrayList<Request>> waitingWrite = new Long2ObjectOpenHashMap<>();
    /** Parked request count. */
    private int parkedCount;
    /**
     * Arrival sequence number, the tie-break after level when parked requests are retried.
     */
    private long arrivals;
    /**
     * Bumped per retry pass so a request listed under several released chunks joins the candidates
     * once.
     */
    private int visitStamp;
    /** Requests currently holding their locks. */
    private int holders;
    private long statAt = System.nanoTime();
    private int decorations;
    private int initializations;
    private double decorationTime;
    private double initializationTime;
    private double parkedTime;

    /** Extrapolates the occupancy counters up to now. Call holding the instance monitor. */
    private void account() {
        final long now = System.nanoTime();
        // Each counter gains count times elapsed seconds, e.g. 3 decorations over 0.5s adds 1.5
        // request-seconds.
        final double dt = (now - statAt) / 1_000_000_000.0;
        statAt = now;
        decorationTime += decorations * dt;
        initializationTime += initializations * dt;
        parkedTime += parkedCount * dt;
    }

    /**
     * Cumulative {@code [decoration, initialization, parked]} request-seconds over every level.
     */
    public static double[] occupancy() {
        final double[] sum = new double[3];
        // Outer lock order is BY_LEVEL then instance; taking them the other way would risk
        // deadlock.
        synchronized (BY_LEVEL) {
            for (final AreaLocks locks : BY_LEVEL.values()) {
                synchronized (locks) {
                    locks.account();
                    sum[0] += locks.decorationTime;
                    sum[1] += locks.initializationTime;
                    sum[2] += locks.parkedTime;
                }
            }
        }
        return sum;
    }

    public static AreaLocks of(final ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ignored -> new AreaLocks());
    }

    /** One chunk's lock sets plus the parking bookkeeping. */
    public static final class Request {
        final long[] read;
        final long[] write;
        final boolean decoration;
        final int level;
        /** Runs at grant time, unparked, by whichever {@link #release} satisfies this request. */
        Runnable onLateGrant;
        long seq;
        boolean parked;
        int visit;

        Request(final long[] read, final long[] write, final boolean decoration, final int level) {
            this.read = read;
            this.write = write;
            this.decoration = decoration;
            this.level = level;
        }
    }

    /** A decoration: shared lock on the guard square, exclusive lock on the 3x3 square around the chunk. */
    public static Request features(final ChunkPos pos, final int guardRadius, final int level) {
        // Guard radius is clamped to at least 1 so the shared set always covers the 3x3 write
        // square; radius 2 reads 25 chunks.
        return new Request(square(pos, Math.max(1, guardRadius)), square(pos, 1), true, level);
    }

    /** A single-chunk initialization: a shared lock on its own chunk and no exclusive lock. */
    public static Request single(final ChunkPos pos, final int level) {
        return new Request(new long[]{ChunkPos.pack(pos.x(), pos.z())}, new long[0], false, level);
    }

    private static long[] square(final ChunkPos pos, final int radius) {
        // Radius r gives (2r+1)^2 keys, e.g. radius 1 gives 9, row by row in z.
        final int side = 2 * radius + 1;
        final long[] keys = new long[side * side];
        int i = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                keys[i++] = ChunkPos.pack(pos.x() + dx, pos.z() + dz);
            }
        }
        return keys;
    }

    /** No request holding locks and nothing parked. */
    public synchronized boolean idle() {
        return holders == 0 && parkedCount == 0;
    }

    /**
     * Try to take all of {@code request}'s locks. On failure, register it for retry on release.
     * {@code onLateGrant} runs when a {@link #release} grants the request, outside this monitor.
     */
    public boolean acquireOrPark(final Request request, final Runnable onLateGrant) {
        // Set before taking the monitor, so a release that grants the parked request always finds
        // its callback.
        request.onLateGrant = onLateGrant;
        synchronized (this) {
            // Sequence is assigned on every attempt, including immediate grants.
            request.seq = arrivals++;
            if (take(request)) {
                return true;
            }
            park(request);
            return false;
        }
    }

    private void park(final Request request) {
        account();
        request.parked = true;
        parkedCount++;
        for (final long key : request.read) {
            waitingRead.computeIfAbsent(key, ignored -> new ArrayList<>(4)).add(request);
        }
        for (final long key : request.write) {
            waitingWrite.computeIfAbsent(key, ignored -> new ArrayList<>(4)).add(request);
        }
    }

    private void unpark(final Request request) {
        account();
        request.parked = false;
        parkedCount--;
        unindex(waitingRead, request.read, request);
        unindex(waitingWrite, request.write, request);
    }

    private static void unindex(final Long2ObjectOpenHashMap<ArrayList<Request>> index, final long[] keys, final Request request) {
        for (final long key : keys) {
            final ArrayList<Request> list = index.get(key);
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == request) {
                    list.remove(i);
                    break;
                }
            }
            if (list.isEmpty()) {
                index.remove(key);
            }
        }
    }

    /**
     * Release everything {@code request} holds, then unpark and grant any parked request that now fits,
     * running their {@code onLateGrant}.
     */
    public void release(final Request request) {
        List<Request> granted = null;
        synchronized (this) {
            for (final long key : request.read) {
                // Decrements the read count and drops the key when it was the last reader.
                if (readHeld.addTo(key, -1) == 1) {
                    readHeld.remove(key);
                }
            }
            for (final long key : request.write) {
                writeHeld.remove(key);
            }
            account();
            // Precondition: request currently holds its locks; releasing twice corrupts counts and
            // lock sets.
            holders--;
            if (request.decoration) {
                decorations--;
            } else {
                initializations--;
            }
            if (parkedCount > 0) {
                granted = retryParked(request);
            }
        }
        // Callbacks run outside the monitor so they may acquire or release locks themselves
        // without deadlock.
        if (granted != null) {
            for (final Request g : granted) {
                g.onLateGrant.run();
            }
        }
    }

    /**
     * Retry the requests parked against the just-released request's chunks, lowest level first, then by
     * arrival, granting what now fits. Called under this monitor.
     */
    private List<Request> retryParked(final Request request) {
        final int stamp = ++visitStamp;
        ArrayList<Request> candidates = null;
        for (int s = 0; s < 2; s++) {
            // Freed write keys may unblock waiters on read or write; freed read keys only unblock
            // writers, hence the pairing of keys with indexes.
            final long[] keys = s == 0 ? request.write : request.read;
            final Long2ObjectOpenHashMap<ArrayList<Request>> index = s == 0 ? waitingRead : waitingWrite;
            for (final long key : keys) {
                final ArrayList<Request> list = index.get(key);
                if (list == null) {
                    continue;
                }
                for (final Request p : list) {
                    if (p.visit != stamp) {
                        p.visit = stamp;
                        if (candidates == null) {
                            candidates = new ArrayList<>();
                        }
                        candidates.add(p);
                    }
                }
            }
        }
        if (candidates == null) {
            return null;
        }
        List<Request> granted = null;
        // Lower level first, then earlier arrival; an earlier grant can block a later candidate in
        // the same pass.
        candidates.sort((a, b) -> a.level != b.level ? Integer.compare(a.level, b.level) : Long.compare(a.seq, b.seq));
        for (final Request p : candidates) {
            // Candidates not granted stay parked and wait for a later release.
            if (p.parked && take(p)) {
                unpark(p);
                if (granted == null) {
                    granted = new ArrayList<>();
                }
                granted.add(p);
            }
        }
        return granted;
    }

    /**
     * All-or-nothing: checks every key before marking any, so a failed take leaves no partial
     * locks.
     */
    private boolean take(final Request request) {
        for (final long key : request.read) {
            if (writeHeld.contains(key)) {
                return false;
            }
        }
        for (final long key : request.write) {
            if (readHeld.containsKey(key)) {
                return false;
            }
        }
        for (final long key : request.read) {
            readHeld.addTo(key, 1);
        }
        for (final long key : request.write) {
            writeHeld.add(key);
        }
        account();
        holders++;
        if (request.decoration) {
            decorations++;
        } else {
            initializations++;
        }
        return true;
    }

    public synchronized int[] counts() {
        return new int[]{holders, parkedCount};
    }

    /** Live {@code [requests holding, requests parked]} summed over every level. */
    public static int[] totals() {
        final int[] sum = new int[2];
        synchronized (BY_LEVEL) {
            for (final AreaLocks locks : BY_LEVEL.values()) {
                // counts() takes each instance monitor inside the BY_LEVEL lock, the same order as
                // occupancy().
                final int[] c = locks.counts();
                sum[0] += c[0];
                sum[1] += c[1];
            }
        }
        return sum;
    }
}
