package dev.milemex.generatoraccelerator2.chunkio;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A uniform block store over a chunk. For a plain {@link ProtoChunk} before light initialization whose
 * status heightmaps are all primed, reads and writes go straight to the sections and those heightmaps
 * are kept up to date here; otherwise every call goes through {@link ChunkAccess}. {@link #fast()} says
 * which mode is in use.
 */
public final class ChunkBlocks {

  private static final BlockState AIR = Blocks.AIR.defaultBlockState();
  private static final BlockState VOID_AIR = Blocks.VOID_AIR.defaultBlockState();

  // Per-thread scratch for rewriteSection
  private static final ThreadLocal<int[]> REWRITE_IDS = ThreadLocal.withInitial(() -> new int[4096]);
  private static final ThreadLocal<int[]> REWRITE_TARGETS = ThreadLocal.withInitial(() -> new int[16]);

  private final ChunkAccess chunk;
  private final LevelChunkSection[] sections;
  private final int minY;
  private final int maxY;
  private final int minSection;
  private final Heightmap[] heightmaps;
  private final boolean fast;
  private boolean locked;
  private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

  private ChunkBlocks(ChunkAccess chunk, Heightmap[] heightmaps, boolean fast) {
    this.chunk = chunk;
    this.sections = chunk.getSections();
    this.minY = chunk.getMinY();
    // maxY is exclusive, one above the chunk's top block, so every range check below reads y >=
    // maxY.
    this.maxY = chunk.getMaxY() + 1;
    this.minSection = chunk.getMinSectionY();
    this.heightmaps = heightmaps;
    this.fast = fast;
  }

  public static ChunkBlocks of(ChunkAccess chunk) {
    // Exact class match, so subclasses of ProtoChunk always take the ChunkAccess path.
    if (chunk.getClass() != ProtoChunk.class) {
      return new ChunkBlocks(chunk, null, false);
    }
    // Maintain exactly the heightmaps the chunk's status keeps after it.
    ChunkStatus status = chunk.getPersistedStatus();
    // From light initialization on, all access goes through ChunkAccess.
    if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) {
      return new ChunkBlocks(chunk, null, false);
    }
    EnumSet<Heightmap.Types> types = status.heightmapsAfter();
    Heightmap[] maps = new Heightmap[types.size()];
    int i = 0;
    for (Heightmap.Types type : types) {
      if (!chunk.hasPrimedHeightmap(type)) {
        return new ChunkBlocks(chunk, null, false); // not primed yet: nothing to keep up to date
      }
      maps[i++] = chunk.getOrCreateHeightmapUnprimed(type);
    }
    return new ChunkBlocks(chunk, maps, true);
  }

  public ChunkAccess chunk() {
    return chunk;
  }

  public boolean fast() {
    return fast;
  }

  public int minY() {
    return minY;
  }

  public int maxY() {
    return maxY;
  }

  /**
   * Acquires every section so set() can use the unchecked setBlockState variant. Does nothing
   * outside fast mode or when already locked. The caller must pair it with unlock().
   */
  public void lock() {
    if (!fast || locked) {
      return;
    }
    int acquired = 0;
    try {
      for (LevelChunkSection section : sections) {
        section.acquire();
        acquired++;
      }
    } catch (RuntimeException e) {
      // release the sections already taken rather than leak them
      for (int i = 0; i < acquired; i++) {
        sections[i].release();
      }
      throw e;
    }
    locked = true;
  }

  public void unlock() {
    if (!locked) {
      return;
    }
    // Cleared before releasing, so a repeated unlock() releases nothing twice.
    locked = false;
    for (LevelChunkSection section : sections) {
      section.release();
    }
  }

  public boolean locked() {
    return locked;
  }

  /**
   * {@code true} if a block at {@code y} lies below the first-available height of every maintained
   * heightmap with room to spare, so a write there can't change any of them. Always {@code false}
   * outside fast mode.
   */
  public boolean heightmapsIgnore(int lx, int lz, int y) {
    if (!fast) {
      return false;
    }
    for (Heightmap map : heightmaps) {
      // y must sit at least two below the first-available height. Example: first available 70
      // means y 68 is ignored, but 69, the topmost counted block, is not.
      if (y > map.getFirstAvailable(lx, lz) - 2) {
        return false;
      }
    }
    return true;
  }

  public int sectionCount() {
    return sections.length;
  }

  public int minSection() {
    return minSection;
  }

  public BlockState get(int lx, int y, int lz) {
    if (!fast) {
      // Callers pass chunk-local x and z, and this path converts them to world coordinates.
      return chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + lx, y, chunk.getPos().getMinBlockZ() + lz));
    }
    if (y < minY || y >= maxY) {
      return VOID_AIR;
    }
    // The shift floors negative y. With minSection -4, y = -1 gives section -1 and array index 3.
    LevelChunkSection section = sections[(y >> 4) - minSection];
    if (section.hasOnlyAir()) {
      return AIR;
    }
    PalettedContainer.Data<BlockState> data = section.getStates().data;
    // Index layout is y<<8 | z<<4 | x, covering 0..4095, so lx and lz must be in 0..15.
    return StateReads.get(data, ((y & 15) << 8) | (lz << 4) | lx);
  }

  public BlockState set(int lx, int y, int lz, BlockState state) {
    if (!fast) {
      return chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + lx, y, chunk.getPos().getMinBlockZ() + lz), state, 3);
    }
    // Out of section range: nothing to store
    if (y < minY || y >= maxY) {
      return VOID_AIR;
    }
    LevelChunkSection section = sections[(y >> 4) - minSection];
    // Air into an all-air section stores nothing and touches no heightmap. It returns the given
    // state instead of the old one, and both are air.
    if (section.hasOnlyAir() && state.is(Blocks.AIR)) {
      return state;
    }
    // While locked the sections are already acquired, so the non-acquiring overload is used.
    BlockState old = locked
        ? section.setBlockState(lx, y & 15, lz, state, false)
        : section.setBlockState(lx, y & 15, lz, state);
    for (Heightmap map : heightmaps) {
      map.update(lx, y, lz, state);
    }
    return old;
  }

  /**
   * For a block the caller has already placed in the section: in fast mode only the maintained
   * heightmaps are updated (skipping out-of-range positions and air in an all-air section); otherwise
   * the block is written through {@link #set}.
   */
  public void setSame(int lx, int y, int lz, BlockState state) {
    if (!fast) {
      set(lx, y, lz, state);
      return;
    }
    if (y < minY || y >= maxY) {
      return;
    }
    LevelChunkSection section = sections[(y >> 4) - minSection];
    if (section.hasOnlyAir() && state.is(Blocks.AIR)) {
      return; // air in an all-air section can't bear on any heightmap
    }
    for (Heightmap map : heightmaps) {
      map.update(lx, y, lz, state);
    }
  }

  /**
   * Rewrites every occurrence of {@code from} inside one section to the per-layer {@code targets}
   * (indexed by section-local y; a {@code null} entry keeps that layer unchanged). Section block
   * counters and heightmaps are not updated.
   */
  public void rewriteSection(int sectionMinY, BlockState from, BlockState[] targets) {
    // Any y inside the section selects it, because only y >> 4 is used.
    LevelChunkSection section = sections[(sectionMinY >> 4) - minSection];
    PalettedContainer<BlockState> states = section.getStates();
    // Nothing to replace in this section
    if (!states.data.palette().maybeHas(s -> s == from)) {
      return;
    }
    // Intern the targets first, so any palette resize happens before the storage is read
    boolean any = false;
    for (BlockState t : targets) {
      if (t != null) {
        states.data.palette().idFor(t, states);
        any = true;
      }
    }
    if (!any) {
      return;
    }
    // Read after the targets are interned, so this palette and storage are the ones the ids below
    // refer to.
    PalettedContainer.Data<BlockState> data = states.data;
    int fromId = data.palette().idFor(from, states);
    // Per-thread scratch: 4096 entries are one section's 16x16x16 ids. targets needs at least 16
    // entries.
    int[] ids = REWRITE_IDS.get();
    int[] targetIds = REWRITE_TARGETS.get(); // -1: keep
    for (int ly = 0; ly < 16; ly++) {
      targetIds[ly] = targets[ly] == null ? -1 : data.palette().idFor(targets[ly], states);
    }
    BitStorage storage = data.storage();
    // Unpacks all ids once, then writes back only the entries that change.
    storage.unpack(ids);
    for (int index = 0; index < 4096; index++) {
      if (ids[index] == fromId) {
        // index >> 8 is the section-local y, which selects that layer's target.
        int target = targetIds[index >> 8];
        if (target >= 0) {
          storage.set(index, target);
        }
      }
    }
  }

  public void markForPostprocessing(int x, int y, int z) {
    chunk.markPosForPostprocessing(pos.set(x, y, z));
  }

}
