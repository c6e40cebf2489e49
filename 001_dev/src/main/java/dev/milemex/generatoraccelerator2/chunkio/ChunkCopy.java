package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.gpu.Ga2GpuChunk;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Copies of {@link ProtoChunk}s and snapshots of primitive object state.
 */
public final class ChunkCopy {

  private ChunkCopy() {}

  private record Factory(Registry<Biome> biomes, PalettedContainerFactory containers) {
  }

  /**
   * A single cached entry. Two threads may both build a factory, and the last write stays cached.
   */
  private static volatile Factory factory;

  /** A container factory for the given biome registry, cached until the registry changes. */
  public static PalettedContainerFactory factory(Registry<Biome> biomes) {
    Factory f = factory;
    // The registry is compared by identity, so a different instance rebuilds the factory even with
    // equal contents.
    if (f == null || f.biomes() != biomes) {
      Strategy<BlockState> states = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
      BlockState air = Blocks.AIR.defaultBlockState();
      Strategy<Holder<Biome>> biomeStrategy = Strategy.createForBiomes(biomes.asHolderIdMap());
      // Plains is the default value for new biome containers. getOrThrow throws if the registry
      // lacks it.
      Holder<Biome> plains = biomes.getOrThrow(Biomes.PLAINS);
      f = new Factory(biomes,
          new PalettedContainerFactory(
              states,
              air,
              PalettedContainer.codecRW(BlockState.CODEC, states, air),
              biomeStrategy,
              plains,
              PalettedContainer.codecRO(biomes.holderByNameCodec(), biomeStrategy, plains)
          ));
      factory = f;
    }
    return f.containers();
  }

  /**
   * Builds a detached copy of {@code chunk}: copied sections, primed heightmaps, post-processing
   * marks, carving mask and persisted status. The noise chunk is shared by reference and the GPU
   * terrain descriptor, if any, is copied.
   */
  public static ProtoChunk copy(ProtoChunk chunk, Registry<Biome> biomes) {
    ProtoChunk copy = new ProtoChunk(
        chunk.getPos(),
        UpgradeData.EMPTY,
        chunk.getHeightAccessorForGeneration(),
        factory(biomes),
        chunk.getBlendingData()
    );
    // both chunks use the same height accessor, so sections correspond 1:1
    LevelChunkSection[] from = chunk.getSections();
    LevelChunkSection[] to = copy.getSections();
    for (int i = 0; i < from.length; i++) {
      // Each section is replaced by its own copy, so writes to either chunk stay separate.
      to[i] = from[i].copy();
    }
    for (Heightmap.Types type : Heightmap.Types.values()) {
      if (chunk.hasPrimedHeightmap(type)) {
        // Only primed heightmaps are copied, and their raw arrays are cloned so the two chunks
        // don't share storage.
        copy.setHeightmap(type, chunk.getOrCreateHeightmapUnprimed(type).getRawData().clone());
      }
    }
    ShortList[] marks = chunk.getPostProcessing();
    for (int i = 0; i < marks.length; i++) {
      if (marks[i] != null) {
        // i is the section index each packed post-processing list belongs to.
        copy.addPackedPostProcess(marks[i], i);
      }
    }
    CarvingMask mask = chunk.getCarvingMask();
    if (mask != null) {
      // The mask is rebuilt from its array so the copy owns its own bits.
      copy.setCarvingMask(new CarvingMask(mask.toArray(), chunk.getMinY()));
    }
    copy.setPersistedStatus(chunk.getPersistedStatus());
    // the noise chunk is shared, not copied
    ((ChunkAccessAccessor) copy).ga2$setNoiseChunk(((ChunkAccessAccessor) chunk).ga2$noiseChunk());
    GpuTerrain terrain = GpuTerrain.of(chunk);
    if (terrain != null) {
      ((Ga2GpuChunk) copy).ga2$setGpuTerrain(terrain.copy());
    }
    return copy;
  }

  /**
   * Snapshots the non-static, non-final primitive fields of every class in {@code o}'s hierarchy and
   * returns a task that writes those values back. Fields that can't be read or written are skipped.
   */
  public static Runnable snapshot(Object o) {
    List<Field> fields = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    // Walks the superclass chain and stops before Object.
    for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      Field[] declared;
      try {
        declared = c.getDeclaredFields();
      } catch (LinkageError e) {
        continue; // class can't be reflected; skip it
      }
      for (Field f : declared) {
        int m = f.getModifiers();
        // Reference-typed fields are never captured, so the restore writes back primitive values
        // only.
        if (Modifier.isStatic(m) || Modifier.isFinal(m) || !f.getType().isPrimitive()) {
          continue;
        }
        try {
          f.setAccessible(true);
          // The value is boxed here and unboxed by set() on restore. Fields that throw are neither
          // recorded nor restored.
          values.add(f.get(o));
          fields.add(f);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
      }
    }
    // Restores every recorded field of the same object. A failing field is skipped and the rest
    // are still written.
    return () -> {
      for (int i = 0; i < fields.size(); i++) {
        try {
          fields.get(i).set(o, values.get(i));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
      }
    };
  }

}
