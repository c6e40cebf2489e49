package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;
import dev.milemex.generatoraccelerator2.platform.Names;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClEmitter {
    public boolean liquidRegions;
    public int[] oi = new int[4];
    public float[] of = new float[4];

    private final Map<Integer, String> externArgs = new LinkedHashMap<>();
    public final Map<Integer, int[]> externOffsets = new LinkedHashMap<>();
    /** Offset in {@link #of} of each extern table already appended, keyed by table identity. */
    private final Map<float[], Integer> externTablesAt = new IdentityHashMap<>();

    /** Appends each extern's constants to the shared arrays and substitutes their offsets into the source. */
    private String resolveExterns(String src) {
        // Each extern's ints and floats are appended after everything already in oi and of, so
        // earlier offsets stay valid; an extern with empty arrays gets an offset equal to the
        // current length.
        for (int e : externArgs.keySet()) {
            ExternSamplers.GpuForm form = ExternSamplers.gpu(e);
            int io = oi.length;
            oi = Arrays.copyOf(oi, io + form.ints().length);
            System.arraycopy(form.ints(), 0, oi, io, form.ints().length);
            int fo = of.length;
            of = Arrays.copyOf(of, fo + form.floats().length);
            System.arraycopy(form.floats(), 0, of, fo, form.floats().length);
            // A table shared by several externs is appended only once.
            Integer to = externTablesAt.get(form.table());
            if (to == null) {
                // The table starts after this extern's floats; with of at 4 and 3 floats, fo is 4
                // and to is 7.
                to = of.length;
                of = Arrays.copyOf(of, to.intValue() + form.table().length);
                System.arraycopy(form.table(), 0, of, to, form.table().length);
                externTablesAt.put(form.table(), to);
            }
            // Entry order is io, fo, to, matching the pointers substituted into the source.
            externOffsets.put(e, new int[]{io, fo, to});
            // The placeholder is replaced by three kernel pointer arguments into the constant
            // block, in ints, floats, table order.
            src = src.replace("@EXTERN" + e + "@", "c->oi + " + io + ", c->of + " + fo + ", c->of + " + to);
        }
        return src;
    }

    private String lqArg() { return liquidRegions ? ", __global const int* lq" : ""; }

    /** Liquid-region substitution: when the column has a liquid level and the cell lies at or below it,
     *  the column's entry either clears the id, keeps it where the entry's flags allow it, or replaces
     *  it with the recorded liquid id. */
    private String lqLine() {
        if (!liquidRegions) return "";
        // Each column entry is a level word followed by 256 per-cell words indexed by lx << 4 |
        // lz; low byte 0xff clears the id, and bits 256, 512 and 1024 keep water, lava and air.
        return "  if (lq[li * LQ_STRIDE] != LQ_NONE && id != ID_NONE && c->by <= lq[li * LQ_STRIDE]) { int lqe = lq[li * LQ_STRIDE + 1 + (lx << 4 | lz)]; int liq = lqe & 0xff; if (liq == 0xff) id = ID_NONE; else if (!((id == ID_AIR && (lqe & 1024)) || (id == ID_WATER && (lqe & 256)) || (id == ID_LAVA && (lqe & 512)))) id = liq; }\n";
    }

    /** Mojang-named {@code Owner.method(desc)} key for a static call. */
    private static String staticKey(String owner, String name, String desc) {
        return Names.mojangClass(owner) + "." + Names.mojangMethod(name) + Names.mojangDesc(desc);
    }
}
