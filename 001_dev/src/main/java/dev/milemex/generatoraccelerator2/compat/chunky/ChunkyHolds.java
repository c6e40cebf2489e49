package dev.milemex.generatoraccelerator2.compat.chunky;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.dfc.Compat;
import dev.milemex.generatoraccelerator2.memory.MemoryPressure;
import dev.milemex.generatoraccelerator2.scheduling.SchedulingConfig;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunks next to Chunky's requests that GA2 keeps loaded for one dimension.
 *
 * <p>A chunk whose square around it is no longer covered by any open request is held by a ticket
 * until Chunky has asked for every chunk in that square, at most {@code cap} chunks at a time,
 * the longest held let go first.
 */
public final class ChunkyHolds {

  /** Whether holding is allowed at all. */
  private static final boolean SWITCH =
      !"false".equals(System.getProperty("generatoraccelerator2.chunkyHolds"));

  /** Whether holding is allowed and Chunky is loaded. */
  private static final boolean CHUNKY = SWITCH && Compat.isLoaded("chunky");

  /**
   * Resolved lazily, on first use; a race only computes the same set twice.
   */
  private static volatile Set<TicketType> chunkyTypes;

  public static boolean isChunky(TicketType type) {
    var known = chunkyTypes;
    if (known == null) {
      // When the switch is off or Chunky is absent, the empty set makes every later check false
      // without asking again.
      chunkyTypes = known = CHUNKY ? ChunkyRequests.ticketTypes() : Set.of();
      if (!known.isEmpty())
        Ga2Log.get("Compat").info(
            "Chunky ticket type found -> chunks next to its requests kept loaded,"
                + " at most {} per dimension", cap());
    }
    return known.contains(type);
  }

  /** Upper bound of the automatic cap. */
  static final int MAX_AUTO = 4096;
  /** Heap assumed per kept chunk when sizing the automatic cap. */
  static final long HEAP_PER_CHUNK = 3L << 19;

  /**
   * The most chunks GA2 holds for Chunky in one dimension: the setting if it is not negative,
   * otherwise a share of the maximum heap. Zero when holding is switched off or memory is tight.
   */
  public static int cap() {
    if (!SWITCH || MemoryPressure.high()) return 0;
    int configured = SchedulingConfig.chunkyKeptChunks();
    // A negative setting picks the automatic cap; zero turns holding off.
    return configured >= 0 ? configured : autoCap(Runtime.getRuntime().maxMemory());
  }

  static int autoCap(long maxHeap) {
    // Example: an 8 GiB heap gives 8192 MiB / 1.5 MiB = 5461, which is capped at 4096.
    return (int) Math.min(MAX_AUTO, maxHeap / HEAP_PER_CHUNK);
  }

  /** Whatever owns a dimension's holds. */
  public interface Owner {
    @Nullable
    ChunkyHolds ga2$chunkyHolds();
  }

  /** Adds and removes the tickets that keep the held chunks loaded. */
  public interface Tickets {
    /** @return whether the chunk got a ticket */
    boolean keep(long pos);

    void letGo(long pos);
  }

  private final Tickets tickets;
  private final int radius;
  private final int area;
  /** 32x32 chunk tiles, keyed by tile coordinates. */
  private final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
  /** Chunks Chunky asked for that are not done yet. */
  private final LongOpenHashSet open = new LongOpenHashSet();
  /** Held chunks and how many more asks around them it takes to let them go, oldest first. */
  private final Long2IntLinkedOpenHashMap kept = new Long2IntLinkedOpenHashMap();

  private int cap;

  /** When a request was last seen starting or finishing. */
  private long lastSeen;

  public ChunkyHolds(Tickets tickets, int radius, int cap) {
    this.tickets = tickets;
    this.radius = radius;
    // Example: radius 2 gives side 5 and area 25 chunks in each square.
    int side = 2 * radius + 1;
    this.area = side * side;
    this.cap = cap;
  }

  /** Chunky asked for the chunk at {@code x}, {@code z}. */
  public void asked(int x, int z, long now) {
    // With cap zero, asks are not recorded at all, so later done calls for them find nothing open
    // and return early.
    if (cap <= 0) return;
    long pos = ChunkPos.pack(x, z);
    if (!open.add(pos)) return; // already open
    lastSeen = now;
    cover(x, z, 1);

    // cover above has already created this tile, so it is never null here.
    var tile = tiles.get(ChunkPos.pack(x >> 5, z >> 5));
    int i = index(x, z);
    long bit = 1L << (i & 63);
    // Each chunk's ask counts toward its neighbours only once, even when Chunky asks for it again
    // after it is done.
    if ((tile.asked[i >>> 6] & bit) != 0) return; // asked for before: already counted
    tile.asked[i >>> 6] |= bit;
    if (kept.isEmpty()) return;
    // Every held chunk within the radius has one ask fewer left; rows are scanned as masked
    // words of the tiles' bit sets.
    int r = radius, x0 = x - r, x1 = x + r, z0 = z - r, z1 = z + r;
    for (int tx = x0 >> 5; tx <= x1 >> 5; tx++) {
      // Both columns are taken mod 32 inside this tile. Example: x0 = 30 and x1 = 34 in tile 0
      // give ax = 30, bx = 31 and a mask for bits 30 and 31.
      int ax = Math.max(x0, tx << 5) & 31, bx = Math.min(x1, (tx << 5) + 31) & 31;
      // Width is at most 32, so the shift never reaches 64.
      long mask = ((1L << (bx - ax + 1)) - 1) << ax;
      for (int tz = z0 >> 5; tz <= z1 >> 5; tz++) {
        var near = tiles.get(ChunkPos.pack(tx, tz));
        if (near == null) continue;
        int az = Math.max(z0, tz << 5), bz = Math.min(z1, (tz << 5) + 31);
        for (int qz = az; qz <= bz; qz++) {
          int lz = qz & 31;
          // Even rows sit in the low 32 bits and odd rows in the high 32 bits of each long.
          long row = (near.kept[lz >>> 1] >>> ((lz & 1) << 5)) & mask;
          // Each loop pass clears the lowest set bit, so it visits each held chunk in the row
          // once.
          for (; row != 0; row &= row - 1)
            cameNear(tx << 5 | Long.numberOfTrailingZeros(row), qz, near);
        }
      }
    }
  }

  /** A chunk near a held chunk was asked for; lets the held chunk go on the last one. */
  private void cameNear(int x, int z, Tile tile) {
    long q = ChunkPos.pack(x, z);
    int left = kept.get(q);
    // A held chunk reaches 1 only while asks around it remain; the last ask releases its ticket.
    if (left == 1) {
      kept.remove(q);
      setKept(tile, x, z, false);
      KEPT_NOW.decrementAndGet();
      tickets.letGo(q);
      DONE.increment();
    } else kept.putAndMoveToLast(q, left - 1);
  }

  private static void setKept(Tile tile, int x, int z, boolean kept) {
    int i = index(x, z);
    long bit = 1L << (i & 63);
    tile.kept[i >>> 6] = kept ? tile.kept[i >>> 6] | bit : tile.kept[i >>> 6] & ~bit;
  }

  /** Whether the chunk is held; false for a chunk in no known tile. */
  private boolean keptBit(int x, int z) {
    var tile = tiles.get(ChunkPos.pack(x >> 5, z >> 5));
    if (tile == null) return false;
    int i = index(x, z);
    return (tile.kept[i >>> 6] & (1L << (i & 63))) != 0;
  }

  public void done(int x, int z, long now) {
    // A done for a chunk that is not open is ignored, so repeats cannot drive cover counts below
    // zero.
    if (!open.remove(ChunkPos.pack(x, z))) return;
    lastSeen = now;
    cover(x, z, -1);
  }

  /** Applies the current cap, and lets everything go once Chunky has been idle long enough. */
  public void tick(long now, int cap) {
    this.cap = cap;
    // Runs every tick, so a lowered cap, including zero under memory pressure, takes effect at
    // once.
    shrink(cap);
    // Nothing open for more than ten seconds: Chunky finished or stopped.
    if (open.isEmpty() && !tiles.isEmpty() && now - lastSeen > IDLE_NANOS) {
      IDLE.add(kept.size());
      while (!kept.isEmpty()) letGoFirst();
      // Clearing the tiles also forgets the asked bits, so a later run counts asks from scratch.
      tiles.clear();
      // clear() keeps the grown capacity; trim() gives it back.
      tiles.trim();
    }
  }

  int keptCount() {
    return kept.size();
  }

  /** Whether GA2 holds the chunk. */
  public boolean isKept(long pos) {
    return keptBit(ChunkPos.getX(pos), ChunkPos.getZ(pos));
  }

  private void cover(int x, int z, int delta) {
    // Counts, per chunk, the open requests within the radius; chunks whose count drops to zero
    // are handled after the scan.
    int r = radius, x0 = x - r, x1 = x + r, z0 = z - r, z1 = z + r;
    for (int tx = x0 >> 5; tx <= x1 >> 5; tx++) {
      int ax = Math.max(x0, tx << 5), bx = Math.min(x1, (tx << 5) + 31);
      for (int tz = z0 >> 5; tz <= z1 >> 5; tz++) {
        long key = ChunkPos.pack(tx, tz);
        var tile = tiles.get(key);
        if (tile == null) tiles.put(key, tile = new Tile());
        int az = Math.max(z0, tz << 5), bz = Math.min(z1, (tz << 5) + 31);
	for (int qz = az; qz <= bz; qz++) {
	  int row = (qz & 31) << 5;
	  for (int qx = ax; qx <= bx; qx++) {
	    int c = (tile.cover[row | (qx & 31)] += delta);
	    // Only chunks that reach zero are collected; the holds are updated after the scan, so the
	    // tile map does not change while it is being walked.
	    if (c == 0) freed.add(ChunkPos.pack(qx, qz));
	  }
	}
      }
    }
    // freed is an instance field, so it must be empty again before the next cover call;
    // uncoveredAll clears it.
    if (!freed.isEmpty()) uncoveredAll();
  }

  /** Chunks that lost their last covering request during a {@code cover} scan. Reused. */
  private final LongArrayList freed = new LongArrayList();

  private void uncoveredAll() {
    int n = freed.size();
    for (int i = 0; i < n; i++) {
      long q = freed.getLong(i);
      uncovered(ChunkPos.getX(q), ChunkPos.getZ(q));
    }
    freed.clear();
  }

  /** No open request covers the chunk any more: refresh it if held, otherwise try to hold it. */
  private void uncovered(int x, int z) {
    long q = ChunkPos.pack(x, z);
    // Any held chunk reaching zero moves to the youngest end instead of getting a second ticket.
    if (keptBit(x, z)) {
      kept.getAndMoveToLast(q);
      return;
    }
    if (cap <= 0) return;
    // Asks around a chunk start counting only once it is held, from the area minus what has
    // already been asked.
    int left = area - askedAround(x, z);
    if (left <= 0) return; // everything around already asked for
    // keep returns false when the chunk is not loaded, and nothing is recorded.
    if (!tickets.keep(q)) return; // not loaded
    kept.put(q, left);
    setKept(tiles.get(ChunkPos.pack(x >> 5, z >> 5)), x, z, true);
    KEPT_NOW.incrementAndGet();
    KEPT.increment();
    // A new hold past the cap evicts the oldest, which may be this chunk only when the cap is
    // below one.
    shrink(cap);
  }

  /** How many chunks within the radius Chunky has asked for. */
  private int askedAround(int x, int z) {
    int r = radius, x0 = x - r, x1 = x + r, z0 = z - r, z1 = z + r, n = 0;
    for (int tx = x0 >> 5; tx <= x1 >> 5; tx++) {
      int ax = Math.max(x0, tx << 5) & 31, bx = Math.min(x1, (tx << 5) + 31) & 31;
      long mask = ((1L << (bx - ax + 1)) - 1) << ax;
      for (int tz = z0 >> 5; tz <= z1 >> 5; tz++) {
        var tile = tiles.get(ChunkPos.pack(tx, tz));
        if (tile == null) continue;
	int az = Math.max(z0, tz << 5), bz = Math.min(z1, (tz << 5) + 31);
	for (int qz = az; qz <= bz; qz++) {
	  int lz = qz & 31;
	  n += Long.bitCount((tile.asked[lz >>> 1] >>> ((lz & 1) << 5)) & mask);
	}
      }
    }
    return n;
  }

  private void shrink(int cap) {
    // A negative cap counts as zero, so everything is let go.
    for (int excess = kept.size() - Math.max(0, cap); excess-- > 0; ) {
      letGoFirst();
      CAPPED.increment();
    }
  }

  private void letGoFirst() {
    // Callers must check that kept is not empty; firstLongKey fails on an empty map.
    long first = kept.firstLongKey();
    kept.removeFirstInt();
    int fx = ChunkPos.getX(first), fz = ChunkPos.getZ(first);
    setKept(tiles.get(ChunkPos.pack(fx >> 5, fz >> 5)), fx, fz, false);
    KEPT_NOW.decrementAndGet();
    tickets.letGo(first);
  }

  /** How long nothing may happen before everything held is let go. */
  static final long IDLE_NANOS = 10_000_000_000L;

  private static int index(int x, int z) {
    // Row-major within a tile, z in the high five bits: for example x = 33, z = 2 gives 2·32 + 1 =
    // 65.
    return ((z & 31) << 5) | (x & 31);
  }

  // Running counts for the report.
  public static final LongAdder KEPT = new LongAdder();
  public static final LongAdder DONE = new LongAdder();
  public static final LongAdder CAPPED = new LongAdder();
  public static final LongAdder IDLE = new LongAdder();
  private static final AtomicInteger KEPT_NOW = new AtomicInteger();

  /** A summary of the holds, or null if nothing was ever held. */
  @Nullable
  public static String report() {
    long kept = KEPT.sum();
    // KEPT_NOW also counts holds after resetCounts, so the report keeps showing chunks that are
    // held right now.
    if (kept == 0 && KEPT_NOW.get() == 0) return null;
    return String.format(Locale.ROOT, "chunks next to Chunky's requests kept loaded: %,d now"
        + " (at most %,d per dimension); kept %,d, let go once Chunky asked for all around them"
        + " %,d, over the cap %,d, after Chunky stopped %,d", KEPT_NOW.get(), cap(), kept,
        DONE.sum(), CAPPED.sum(), IDLE.sum());
  }

  public static void resetCounts() {
    KEPT.reset();
    DONE.reset();
    CAPPED.reset();
    IDLE.reset();
    // KEPT_NOW counts chunks held right now, so it is not reset here.
  }

  public static void serverStopped() {
    // At server stop the tickets go with their worlds, so the live count starts from zero.
    KEPT_NOW.set(0);
  }

  /** State of a 32x32 tile of chunks. */
  private static final class Tile {
    /** Per chunk, how many open requests within the radius cover it. */
    final short[] cover = new short[32 * 32];

    /** Chunks asked for, one bit each, two rows of 32 per long. */
    final long[] asked = new long[16];

    /** Chunks held, in the same bit order as {@code asked}. */
    final long[] kept = new long[16];
  }
}
