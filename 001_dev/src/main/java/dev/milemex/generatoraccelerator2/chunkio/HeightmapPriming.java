package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.dfc.runtime.FillHeights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Faster heightmap priming for plain {@link ProtoChunk}s. When the worldgen heightmaps are primed,
 * WORLD_SURFACE and OCEAN_FLOOR are copied from WORLD_SURFACE_WG and OCEAN_FLOOR_WG, and the other
 * requested heightmaps are found by a column scan that starts below the WORLD_SURFACE_WG height.
 * Everything else falls back to the vanilla prime.
 */
public final class HeightmapPriming {

  private HeightmapPriming() {
  }

  /**
   * Mutable and read on every prime. The system property set to "false" turns the fast path off.
   */
  public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fastPrime"));
  public static final LongAdder FAST = new LongAdder();
  public static final LongAdder KEPT = new LongAdder();
  public static final LongAdder VANILLA = new LongAdder();

  /**
   * Same contract as {@link Heightmap#primeHeightmaps}; {@code vanilla} performs the vanilla prime.
   */
  public static void prime(ChunkAccess chunk, Set<Heightmap.Types> types, BiConsumer<ChunkAccess, Set<Heightmap.Types>> vanilla) {
    prime(chunk, types, vanilla, true);
  }

  /**
   * Same as {@link #prime}, but never runs the periodic verification.
   */
  public static void primeForWrite(ChunkAccess chunk, Set<Heightmap.Types> types, BiConsumer<ChunkAccess, Set<Heightmap.Types>> vanilla) {
    prime(chunk, types, vanilla, false);
  }

  private static void prime(ChunkAccess chunk, Set<Heightmap.Types> types, BiConsumer<ChunkAccess, Set<Heightmap.Types>> vanilla, boolean verify) {
    // Upgrading chunks, chunks with below-zero retrogen and any class other than plain ProtoChunk
    // always take the vanilla prime.
    if (!ENABLED || chunk.getClass() != ProtoChunk.class || chunk.isUpgrading() || chunk.getBelowZeroRetrogen() != null) {
      VANILLA.increment();
      vanilla.accept(chunk, types);
      return;
    }
    // Heightmaps that are all already primed are kept as they are.
    boolean allPresent = true;
    for (Heightmap.Types type : types) {
      if (!chunk.hasPrimedHeightmap(type)) {
        allPresent = false;
        break;
      }
    }
    if (allPresent) {
      // Nothing is rewritten here, but the periodic verification below still runs on this path.
      KEPT.increment();
    } else if (chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE_WG)
        && chunk.hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR_WG)) {
      FAST.increment();
      Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
      List<Heightmap> scan = new ArrayList<>(2);
      for (Heightmap.Types type : types) {
        switch (type) {
          // Non-worldgen surface maps are taken over as raw data from their worldgen counterparts.
          case WORLD_SURFACE -> copy(chunk, worldSurface, type);
          case OCEAN_FLOOR -> copy(chunk, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG), type);
          // Every other requested type is found by the column scan.
          default -> scan.add(chunk.getOrCreateHeightmapUnprimed(type));
        }
      }
      if (!scan.isEmpty()) {
        scan(chunk, worldSurface, scan);
      }
    } else {
      // Without both worldgen heightmaps there is nothing to start from.
      VANILLA.increment();
      vanilla.accept(chunk, types);
      return;
    }
    // VERIFY_EVERY defaults to 0, which disables checking. Otherwise every Nth fast or kept prime
    // is compared against vanilla.
    if (verify && VERIFY_EVERY > 0 && VERIFY_SEEN.incrementAndGet() % VERIFY_EVERY == 0) {
      verify(chunk, types, vanilla);
    }
  }

  /** Periodic shadow-check that the fast prime reproduces vanilla's bits. */
  private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.prime", 0);
  private static final AtomicLong VERIFY_SEEN = new AtomicLong();
  public static final AtomicLong VERIFIED = new AtomicLong();
  public static final AtomicLong DIFFERING = new AtomicLong();

  /**
   * Snapshots the fast primes, reprimes the chunk the vanilla way, and compares bit-for-bit, logging
   * up to four differing columns for each of the first ten mismatches. The vanilla result is kept.
   */
  private static void verify(ChunkAccess chunk, Set<Heightmap.Types> types, BiConsumer<ChunkAccess, Set<Heightmap.Types>> vanilla) {
    // A fixed array order keeps mine[i] and the later reads for the same type in step.
    Heightmap.Types[] order = types.toArray(new Heightmap.Types[0]);
    long[][] mine = new long[order.length][];
    for (int i = 0; i < order.length; i++) {
      // Cloned before the vanilla prime overwrites the heightmap.
      mine[i] = chunk.getOrCreateHeightmapUnprimed(order[i]).getRawData().clone();
    }
    vanilla.accept(chunk, types);
    VERIFIED.incrementAndGet();
    for (int i = 0; i < order.length; i++) {
      Heightmap theirs = chunk.getOrCreateHeightmapUnprimed(order[i]);
      // DIFFERING counts every mismatch, but only the first ten are logged.
      if (!Arrays.equals(mine[i], theirs.getRawData()) && DIFFERING.incrementAndGet() <= 10) {
        // Swap the raw data back and forth to read both heights per column, then restore vanilla's.
        StringBuilder sb = new StringBuilder();
        Heightmap view = chunk.getOrCreateHeightmapUnprimed(order[i]);
        long[] vanillaRaw = view.getRawData().clone();
        // Installs this class's data so both heights can be read per column. vanillaRaw is put
        // back at the end.
        view.setRawData(chunk, order[i], mine[i]);
        int shown = 0;
        for (int x = 0; x < 16 && shown < 4; x++) {
          for (int z = 0; z < 16 && shown < 4; z++) {
            int h1 = view.getFirstAvailable(x, z);
            view.setRawData(chunk, order[i], vanillaRaw);
            int h2 = view.getFirstAvailable(x, z);
            view.setRawData(chunk, order[i], mine[i]);
            if (h1 != h2) {
              BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
              sb.append(String.format(
                  " col %d,%d mine %d (below it %s) vanilla %d (below it %s)", x, z, h1,
                  chunk.getBlockState(p.set(x, h1 - 1, z)), h2,
                  chunk.getBlockState(p.set(x, h2 - 1, z))));
              shown++;
            }
          }
        }
        view.setRawData(chunk, order[i], vanillaRaw);
        Ga2Log.get("Verify").warn("heightmap prime mismatch: chunk {} ({}) heightmap {} vs vanilla scan:{}", chunk.getPos(), chunk.getPersistedStatus().getName(), order[i], sb);
      }
    }
  }

  private static void copy(ChunkAccess chunk, Heightmap from, Heightmap.Types type) {
    chunk.getOrCreateHeightmapUnprimed(type).setRawData(chunk, type, from.getRawData());
  }

  /** Column scan for the given heightmaps, starting below the surface map's height and the highest filled section. */
  private static void scan(ChunkAccess chunk, Heightmap top, List<Heightmap> maps) {
    int n = maps.size();
    Heightmap[] pending = new Heightmap[n];
    int minY = chunk.getMinY();
    int filled = chunk.getHighestFilledSectionIndex();
    // Top block of the highest filled section. Example: section y 4 gives 64 + 15 = 79.
    int highest = filled == -1
        ? minY - 1 // no filled section: nothing to scan
        : SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(filled)) + 15;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = 0; x < 16; x++) {
      for (int z = 0; z < 16; z++) {
        for (int i = 0; i < n; i++) {
          pending[i] = maps.get(i);
        }
        int left = n;
        // First available minus one is the highest block WORLD_SURFACE_WG counts. It is clamped to
        // the highest filled block.
        int start = Math.min(highest, top.getFirstAvailable(x, z) - 1);
        // Walk down the column until every pending heightmap has found its first matching block.
        for (int y = start; y >= minY; y--) {
          BlockState state = chunk.getBlockState(pos.set(x, y, z));
          // Air is skipped without testing the heightmap predicates.
          if (!state.is(Blocks.AIR)) {
            for (int i = 0; i < n; i++) {
              Heightmap map = pending[i];
              if (map != null && ((FillHeights.Ga2Heightmap) map).ga2$isOpaque().test(state)) {
                ((FillHeights.Ga2Heightmap) map).ga2$setHeight(x, z, y + 1);
                pending[i] = null;
                left--;
              }
            }
            // Stops once every map has matched. A map that matches nothing in the column gets no
            // height from this scan.
            if (left == 0) {
              break;
            }
          }
        }
      }
    }
  }

}
