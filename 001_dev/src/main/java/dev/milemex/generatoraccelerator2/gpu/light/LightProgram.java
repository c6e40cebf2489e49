/*
 * Holds the OpenCL source for a light pass that works one level at a time, plus the Java side that
 * builds it, owns its command queue and keeps one reusable device buffer and one pinned host
 * buffer per Buf slot. The order of work is: k_prepare turns each stored slot's packed palette
 * words into per-block type ids and copies every slot's stored nibble levels into cur. Then
 * k_level is enqueued once per level L, starting from the queued entries and spreading from every
 * position raised to L. Last, k_finish packs cur back into nibble bytes and marks the neighbouring
 * sections of each changed block.
 */
package dev.milemex.generatoraccelerator2.gpu.light;

import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuDevice;

import java.nio.ByteBuffer;

final class LightProgram {
  /**
   * A position p is slot * 4096 + (y << 8 | z << 4 | x), and an even p sits in the low nibble of
   * byte p >> 1. An entry word holds its level in bits 0-3 and its directions in bits 4-9; 1024
   * means the source shape is empty and 2048 means it comes from emission. The fail bits are 8 for
   * a palette index past size, 4 for a missing neighbour slot and 2 for a hazard the CPU must
   * redo. Values never span words: with bits = 5, vpl = 12, so i = 25 reads word wo + 2 shifted by
   * 5.
   */
  static final String SOURCE = """
      __constant int DX[6] = { 0, 0, 0, 0, -1, 1 };
      __constant int DY[6] = { -1, 1, 0, 0, 0, 0 };
      __constant int DZ[6] = { 0, 0, -1, 1, 0, 0 };

      /* the stored level before the batch, from the slots' nibble arrays (DataLayer's layout) */
      inline int stored(__global const uchar* sn, int p) { return (sn[p >> 1] >> ((p & 1) << 2)) & 15; }

      /* Shapes.faceShapeOccludes of two face shapes: either covers the face, or the pair does */
      inline int occludes(__global const uchar* cover, __global const short* part, __global const uint* pairs, int np, int a, int b) {
        if (cover[a] || cover[b]) return 1;
        int pa = part[a], pb = part[b];
        if (pa < 0 || pb < 0) return 0;
        int bit = pa * np + pb;
        return (pairs[bit >> 5] >> (bit & 31)) & 1;
      }

      /* the stored slots' block types (a palette index per block, or the type itself with palette offset -1), and every slot's
         levels before the batch */
      __kernel void k_prepare(__global const ulong* words, __global const int* sinfo, __global const ushort* pal, __global ushort* types,
                              int nk, __global int* fail, __global const uchar* sn, __global int* cur, int n) {
        int g = get_global_id(0);
        if (g < nk * 4096) {
          __global const int* s = sinfo + (g >> 12) * 5;
          int i = g & 4095, slot = s[0], bits = s[1], wo = s[2], po = s[3], size = s[4];
          int v = 0;
          if (bits != 0) {
            int vpl = 64 / bits;
            ulong w = words[wo + i / vpl];
            v = (int) ((w >> ((i % vpl) * bits)) & (ulong) ((1 << bits) - 1));
          }
          if (po >= 0 && v >= size) { atomic_or(fail, 8); v = 0; }
          types[(long) slot * 4096 + i] = po < 0 ? (ushort) v : pal[po + v];
        }
        if (g < n * 4096) cur[g] = stored(sn, g);
      }

      /* one step of propagateIncrease from p at level L in direction d. from: the source's type (0: an empty shape) */
      void step(int p, int L, int d, int from, int sky, __global const int* nbr, __global const uchar* storing, __global const uchar* sn,
                __global int* cur, __global const ushort* types, __global const uchar* opac, __global const ushort* face,
                __global const uchar* cover, __global const short* part, __global const uint* pairs, int np, __global const int* hazard,
                __global int* fail) {
        int slot = p >> 12, i = p & 4095;
        int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
        int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
        int ns = slot, crossed = ((nx | ny | nz) & ~15) != 0;
        if (crossed) {
          ns = nbr[slot * 6 + d];
          if (ns < 0) { atomic_or(fail, 4); return; }
          nx &= 15; ny &= 15; nz &= 15;
        }
        if (!storing[ns]) return;
        int q = ns * 4096 + (ny << 8 | nz << 4 | nx);
        int k = cur[q];
        int t = types[q];
        int nv = L - max(1, (int) opac[t]);
        if (sky && crossed && d >= 2 && y == 0 && ((hazard[slot] >> d) & 1)) {
          /* propagateFromEmptySections would write the target's lower sections whatever they hold: the CPU runs the batch */
          if (L - 1 > stored(sn, q) && nv > stored(sn, q) && !occludes(cover, part, pairs, np, face[from * 6 + d], face[t * 6 + (d ^ 1)])) atomic_or(fail, 2);
          return;
        }
        if (L - 1 <= k || nv <= k) return;
        if (occludes(cover, part, pairs, np, face[from * 6 + d], face[t * 6 + (d ^ 1)])) return;
        atomic_max(&cur[q], nv);
      }

      /* Level L. The first ns work items are the queued entries: on the first level (emit) light from emission raises its block, as
         propagateIncreases does first, and an entry of level L propagates, one from emission unless its block already held more,
         any other only where its block holds that level (propagateIncreases' check). The rest are the positions of the stored
         slots: each raised to L spreads it in all six directions (its entry skips only the way back, which cannot rise). An
         emission raise races with this level's positions at most for the entry's own block, whose entry spreads it anyway. */
      __kernel void k_level(int L, int sky, int emit, __global const int* seeds, int ns, __global const int* kslots, int nk,
                            __global const int* nbr, __global const uchar* storing, __global const uchar* sn, __global int* cur,
                            __global const ushort* types, __global const uchar* opac, __global const ushort* face, __global const uchar* cover,
                            __global const short* part, __global const uint* pairs, int np, __global const int* hazard, __global int* fail) {
        int g = get_global_id(0);
        if (g < ns) {
          int p = seeds[g * 2], e = seeds[g * 2 + 1];
          int s = stored(sn, p);
          if (emit && (e & 2048) && s < (e & 15)) atomic_max(&cur[p], e & 15);
          if ((e & 15) != L) return;
          if ((e & 2048) ? s > L : s != L) return;
          int from = (e & 1024) ? 0 : types[p];
          for (int d = 0; d < 6; d++) {
            if ((e >> (d + 4)) & 1) step(p, L, d, from, sky, nbr, storing, sn, cur, types, opac, face, cover, part, pairs, np, hazard, fail);
          }
          return;
        }
        g -= ns;
        if (g >= nk * 4096) return;
        int p = kslots[g >> 12] * 4096 + (g & 4095);
        if (cur[p] != L || L <= stored(sn, p)) return;
        int from = types[p];
        for (int d = 0; d < 6; d++) step(p, L, d, from, sky, nbr, storing, sn, cur, types, opac, face, cover, part, pairs, np, hazard, fail);
      }

      /* the levels packed as DataLayer bytes, and per slot the sections setStoredLevel adds to the affected set for the positions
         that changed (3x3x3 bits) */
      __kernel void k_finish(__global const int* kslots, int nk, __global const uchar* sn, __global const int* cur, __global int* changed,
                             __global uchar* out) {
        int g = get_global_id(0);
        if (g < nk * 2048) {
          int slot = kslots[g >> 11], b = g & 2047, p = slot * 4096 + 2 * b;
          out[(long) slot * 2048 + b] = (uchar) ((cur[p] & 15) | (cur[p + 1] & 15) << 4);
        }
        if (g >= nk * 4096) return;
        int slot = kslots[g >> 12], i = g & 4095, p = slot * 4096 + i;
        if (cur[p] == stored(sn, p)) return;
        int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
        int mask = 0;
        for (int dx = x == 0 ? -1 : 0; dx <= (x == 15 ? 1 : 0); dx++)
          for (int dy = y == 0 ? -1 : 0; dy <= (y == 15 ? 1 : 0); dy++)
            for (int dz = z == 0 ? -1 : 0; dz <= (z == 15 ? 1 : 0); dz++)
              mask |= 1 << ((dx + 1) * 9 + (dy + 1) * 3 + (dz + 1));
        atomic_or(&changed[slot], mask);
      }
      """;

  /**
   * The device and its API that own the context and the kernels.
   */
  final GpuDevice device;
  final ClApi cl;
  /**
   * Handles to the built program, this object's queue and the three kernels, all freed in release.
   */
  final long program, queue, kPrepare, kLevel, kFinish;

  /**
   * Each constant's ordinal indexes the four parallel arrays below, one slot per kernel argument
   * buffer.
   */
  enum Buf { WORDS, SINFO, PAL, TYPES, SN, CUR, SEEDS, NBR, STORING, HAZARD, OPAC, FACE, COVER, PART, PAIRS, KSLOTS, CHANGED, OUT, FAIL }
  /**
   * Device buffer handles, 0 until first allocated.
   */
  private final long[] mem = new long[Buf.values().length];
  /**
   * Byte size of each device buffer, used to decide when to reallocate.
   */
  private final long[] cap = new long[Buf.values().length];
  private final ByteBuffer[] hostBuf = new ByteBuffer[Buf.values().length];
  /**
   * The memory handle behind each pinned host buffer, needed to unpin it.
   */
  private final long[] hostMem = new long[Buf.values().length];
  /**
   * Set by the first release so later calls do nothing.
   */
  boolean closed;

  /**
   * The kernel names passed here must match the __kernel names in SOURCE, and the options string
   * goes straight to the program build.
   */
  LightProgram(GpuDevice device, String options) {
    this.device = device;
    this.cl = device.cl;
    StringBuilder log = new StringBuilder();
    program = cl.buildProgram(device.context, device.info.device(), SOURCE, options, log);
    queue = cl.createQueue(device.context, device.info.device(), false);
    kPrepare = cl.createKernel(program, "k_prepare");
    kLevel = cl.createKernel(program, "k_level");
    kFinish = cl.createKernel(program, "k_finish");
  }

  /**
   * Returns a device buffer of at least the asked bytes and at least 16 bytes. It grows by half
   * when it reallocates: with cap 1000 and need 1200 the new size is max(1200, 1500) = 1500. The
   * old buffer is released first, so its contents are lost.
   */
  long buffer(Buf b, long bytes) {
    int i = b.ordinal();
    long need = Math.max(16, bytes);
    if (cap[i] < need) {
      // The old handle is freed before it is overwritten, so a slot never holds two allocations.
      if (mem[i] != 0) cl.releaseMem(mem[i]);
      long size = Math.max(need, cap[i] + (cap[i] >> 1));
      // flags 1: read-write device memory
      mem[i] = cl.createBuffer(device.context, 1L, size);
      cap[i] = size;
    }
    return mem[i];
  }

  /**
   * Gives a pinned host buffer with position 0 and limit at its capacity, which can exceed the
   * bytes asked for. It grows the same way as device buffers, by the larger of the request and one
   * and a half times the old capacity, after unpinning the old one.
   */
  ByteBuffer host(Buf b, int bytes) {
    int i = b.ordinal();
    ByteBuffer h = hostBuf[i];
    if (h == null || h.capacity() < bytes) {
      if (h != null) cl.unpin(queue, hostMem[i], h);
      long[] m = new long[1];
      h = cl.pinned(device.context, queue, Math.max(bytes, h == null ? 0 : h.capacity() + (h.capacity() >> 1)), m);
      hostBuf[i] = h;
      hostMem[i] = m[0];
    }
    h.clear();
    return h;
  }

  /**
   * Sizes the slot's device buffer to the remaining bytes and queues a write from device offset 0.
   * For empty data it still allocates the 16-byte minimum but queues no write.
   */
  long upload(Buf b, ByteBuffer data) {
    long m = buffer(b, data.remaining());
    if (data.remaining() > 0) {
      long ev = cl.write(queue, m, false, 0, data);
      // The event is dropped at once because nothing waits on it.
      if (ev != 0) cl.releaseEvent(ev);
    }
    return m;
  }

  /**
   * Queues a read of into.remaining() bytes from offset 0 and drops the event at once.
   */
  void download(long mem, ByteBuffer into) {
    long ev = cl.read(queue, mem, false, 0, into);
    if (ev != 0) cl.releaseEvent(ev);
  }

  /**
   * Finishing the queue first keeps any queued kernel or transfer from touching memory freed
   * below. Errors from finish and unpin are swallowed so the remaining handles are still released.
   */
  void release() {
    if (closed) return;
    closed = true;
    try {
      cl.finish(queue);
    } catch (RuntimeException ignored) {
    }
    for (long m : mem) {
      if (m != 0) cl.releaseMem(m);
    }
    for (int i = 0; i < hostBuf.length; i++) {
      if (hostBuf[i] != null) {
        try {
          cl.unpin(queue, hostMem[i], hostBuf[i]);
        } catch (RuntimeException ignored) {
        }
        hostBuf[i] = null;
      }
    }
    // Kernels are released before the program they came from, and the queue goes last.
    for (long k : new long[] {kPrepare, kLevel, kFinish}) cl.releaseKernel(k);
    cl.releaseProgram(program);
    cl.releaseQueue(queue);
  }
}
