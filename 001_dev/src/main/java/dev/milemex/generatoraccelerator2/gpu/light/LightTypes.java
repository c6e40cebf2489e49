/*
 * Gives block states compact per-batch type ids, each with a light-dampening opacity and six
 * face-shape ids, in the layout that LightProgram's kernels read. Face shapes get global ids in
 * static tables shared by every instance and guarded by the class lock, and each batch remaps them
 * to dense local ids. reset starts a batch, type or typeAt add types, and faceTables then builds
 * the cover flags, partial indices and pair bitmap that the kernel's occludes reads.
 */
package dev.milemex.generatoraccelerator2.gpu.light;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class LightTypes {
  private static final Map<VoxelShape, Integer> FACES = new IdentityHashMap<>();
  private static final List<VoxelShape> FACE_LIST = new ArrayList<>();
  private static final List<Boolean> FACE_COVERS = new ArrayList<>();
  private static final Long2ByteOpenHashMap PAIRS = new Long2ByteOpenHashMap();
  static {
    face(Shapes.empty());
  }
  /**
   * Per-state properties cached across batches, computed only against an empty world at the
   * origin.
   */
  private static final Map<BlockState, int[]> STATES = new IdentityHashMap<>();

  private final Map<BlockState, Integer> index = new IdentityHashMap<>();
  int count;
  /**
   * Indexed by type id, and faces holds six local face ids per type in Direction ordinal order.
   */
  byte[] opacity = new byte[256];
  short[] faces = new short[256 * 6];
  private final Int2IntOpenHashMap localFace = new Int2IntOpenHashMap();
  private final IntArrayList faceGlobal = new IntArrayList();

  /**
   * Fixes type 0 with opacity 0 and all faces empty, and because localFace is cleared, local face
   * 0 maps to global face 0.
   */
  void reset() {
    index.clear();
    count = 0;
    localFace.clear();
    faceGlobal.clear();
    add(0, new int[] {0, 0, 0, 0, 0, 0, 0});
  }

  /**
   * Every call for the same state in a batch returns one id, and the properties come from the
   * shared cache.
   */
  int type(BlockState state) {
    Integer t = index.get(state);
    if (t != null) return t;
    int[] props;
    synchronized (LightTypes.class) {
      props = STATES.get(state);
      if (props == null) {
        props = props(state, EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        STATES.put(state, props);
      }
    }
    int id = add(-1, props);
    index.put(state, id);
    return id;
  }

  /**
   * Works out the properties at the given position each time without caching, so every call adds a
   * new type id, even for identical results.
   */
  int typeAt(BlockState state, BlockGetter level, BlockPos pos) {
    int[] props;
    synchronized (LightTypes.class) {
      props = props(state, level, pos);
    }
    return add(-1, props);
  }

  static boolean dynamic(BlockState state) {
    return state.getBlock().hasDynamicShape();
  }

  /**
   * The limit matches the ushort type ids in the kernels. Opacity doubles when full, and faces is
   * resized to six entries per opacity slot.
   */
  private int add(int fixed, int[] props) {
    int id = fixed >= 0 ? fixed : count;
    if (id >= 65536) throw new IllegalStateException("more than 65536 light types in a batch");
    if (id >= count) count = id + 1;
    if (opacity.length < count) {
      opacity = Arrays.copyOf(opacity, Math.max(count, opacity.length * 2));
      faces = Arrays.copyOf(faces, opacity.length * 6);
    }
    opacity[id] = (byte) props[0];
    for (int d = 0; d < 6; d++) faces[id * 6 + d] = (short) local(props[1 + d]);
    return id;
  }

  /**
   * Local ids are handed out densely in first-seen order.
   */
  private int local(int global) {
    int l = localFace.getOrDefault(global, -1);
    if (l < 0) {
      l = faceGlobal.size();
      faceGlobal.add(global);
      localFace.put(global, l);
    }
    return l;
  }

  private static int[] props(BlockState state, BlockGetter level, BlockPos pos) {
    int[] p = new int[7];
    p[0] = state.getLightDampening();
    // A state that cannot occlude, or that does not use its shape for light occlusion, gets the
    // empty face on all six sides.
    boolean empty = !state.canOcclude() || !state.useShapeForLightOcclusion();
    for (Direction d : Direction.values()) p[1 + d.ordinal()] = empty ? 0 : face(state.getFaceOcclusionShape(d));
    return p;
  }

  /**
   * The lookup is by instance identity, so equal but separate shapes get separate ids. A face
   * counts as covering when it occludes even against the empty shape.
   */
  private static int face(VoxelShape shape) {
    Integer f = FACES.get(shape);
    if (f != null) return f;
    int id = FACE_LIST.size();
    FACES.put(shape, id);
    FACE_LIST.add(shape);
    FACE_COVERS.add(Shapes.faceShapeOccludes(shape, Shapes.empty()));
    return id;
  }

  /* the face shapes the stored slots reference as tables: cover flags, partials and the partial-pair occlusion bitmap */
  record Faces(byte[] cover, short[] part, int[] pairs, int partials) {}

  /**
   * A face is partial only if it neither covers nor is empty, and only partials get a part index
   * and bitmap entries. Bits are laid out row by row by the first face: with np = 3, a = 2 and b =
   * 1, bit 7 of word 0 is used. The arrays have at least one element, so an empty batch still
   * yields uploadable tables.
   */
  Faces faceTables() {
    int n = faceGlobal.size();
    byte[] cover = new byte[Math.max(1, n)];
    short[] part = new short[Math.max(1, n)];
    int[] partials = new int[n];
    int np = 0;
    synchronized (LightTypes.class) {
      for (int l = 0; l < n; l++) {
        int g = faceGlobal.getInt(l);
        boolean covers = FACE_COVERS.get(g);
        cover[l] = (byte) (covers ? 1 : 0);
        if (covers || g == 0) part[l] = -1;
        else {
          part[l] = (short) np;
          partials[np++] = g;
        }
      }
      int[] pairs = new int[Math.max(1, (np * np + 31) >> 5)];
      for (int a = 0; a < np; a++) for (int b = 0; b < np; b++) {
        long key = ((long) partials[a] << 32) | partials[b];
        // Pair results are cached across batches by global ids, with -1 meaning not yet computed.
        byte v = PAIRS.getOrDefault(key, (byte) -1);
        if (v < 0) {
          v = (byte) (Shapes.faceShapeOccludes(FACE_LIST.get(partials[a]), FACE_LIST.get(partials[b])) ? 1 : 0);
          PAIRS.put(key, v);
        }
        if (v != 0) {
          int bit = a * np + b;
          pairs[bit >> 5] |= 1 << (bit & 31);
        }
      }
      return new Faces(cover, part, pairs, np);
    }
  }
}
