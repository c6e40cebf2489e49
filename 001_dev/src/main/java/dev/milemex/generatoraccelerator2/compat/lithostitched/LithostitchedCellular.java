/*
 * Lowers Lithostitched's cellular density function to a call of its own sampler, registered under
 * an index in ExternSamplers, and builds a GPU parameter block when there is no condition. lower
 * reads the record's components reflectively and declines on any unexpected shape. It registers
 * the sampler, then asks describe for a GPU form. describe keeps the form only if sample, a Java
 * port of the cell walk, matches the live sampler bit-for-bit at 1024 fixed pseudo-random points.
 * The OpenCL string repeats sample's arithmetic, so the two must be changed together.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.dfc.ir.CoordSubstitution;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Lithostitched's cellular density function, lowered to a call of its own sampler. Without a
 * condition it also gets a GPU form: a transcription of the cell walk that is only kept after it
 * matches the running sampler bit-for-bit at random points.
 */
final class LithostitchedCellular {

    /**
     * Lithostitched class names, looked up and read only by reflection, so nothing breaks when the
     * mod is absent.
     */
    static final String CELLULAR =
            "dev.worldgen.lithostitched.impl.worldgen.densityfunction.CellularDensityFunction";
    static final String CONDITION =
            "dev.worldgen.lithostitched.impl.worldgen.densityfunction.CellularDensityFunction$CellCondition";
    static final String GRID =
            "dev.worldgen.lithostitched.impl.worldgen.densityfunction.CellularDensityFunction$GridDimensions";
    /**
     * Holds the static WORLD_SEED that describe folds into the parameter block.
     */
    private static final String HOOKS = "dev.worldgen.lithostitched.impl.LithostitchedInternalHooks";

    private LithostitchedCellular() {}

    /** Return types in enum order; the index is what the transcription switches on. */
    private static final List<String> RETURNS =
            List.of("CELL_VALUE", "DISTANCE_1", "DISTANCE_2", "DISTANCE_2_ADD", "DISTANCE_2_SUB", "DISTANCE_2_MUL", "DISTANCE_2_DIV");

    /** The GPU form carries no float table. */
    private static final float[] NO_TABLE = new float[0];

    /**
     * Set by the first refusal of any cellular function, so later refusals are not logged.
     */
    private static volatile boolean refusalLogged;

    /**
     * next keeps its state in the low 48 bits through this mask, as the OpenCL lc_next does.
     */
    private static final long MULTIPLIER = 25214903917L;
    private static final long MASK = 281474976710655L;

    /**
     * Returns null to leave fn unlowered; otherwise returns a call node whose first argument is
     * the sampler's registered index.
     */
    static Node lower(DensityFunction fn, DensityFunctionLowering.Context ctx) {
        // Components come back in the order requested, so c[0] is the condition and c[4] is the
        // salt.
        Object[] c = Reflect.components(fn, CELLULAR, "condition", "gridDimensions", "jitter", "returnType", "salt");
        if (c == null || !(c[0] instanceof Optional<?> condition) || !(c[2] instanceof Float jitter)
                || !(c[3] instanceof Enum<?> returnType) || !(c[4] instanceof Integer salt)) {
            return null;
        }
        Object[] grid = Reflect.components(c[1], GRID, "horizontal", "vertical");
        // indexOf gives -1 for a name missing from RETURNS, which the next check refuses; for
        // example, DISTANCE_2_SUB maps to 4.
        int ret = RETURNS.indexOf(returnType.name());
        // h divides x and z in floorDiv, so it must be positive. v == 0 selects the flat walk, and
        // a negative v is refused.
        if (grid == null || !(grid[0] instanceof Integer h) || !(grid[1] instanceof Integer v)
                || h <= 0 || v < 0 || ret < 0) {
            return null;
        }
        if (condition.isPresent()) {
            Object[] cc = Reflect.components(condition.get(), CONDITION, "function", "range", "fallbackValue");
            if (cc == null || !(cc[0] instanceof DensityFunction function)) {
                return null;
            }
            // The condition's function must lower at a cell's position; the result itself is not kept.
            try {
                // Only whether the substitution throws Declined matters; the condition is checked
                // here even though evaluation stays with fn's own sampler.
                CoordSubstitution.at(ctx.lower(function),
                        new INode.IntCoord(0), new INode.IntCoord(1), new INode.IntCoord(2), ctx);
            } catch (CoordSubstitution.Declined e) {
                ctx.decline("the condition at a cell's position: " + e.getMessage());
                return null;
            }
        }

        // The IR passes whole-block coordinates widened from int, so the casts back to int are
        // exact.
        ExternSamplers.Sampler sampler = (x, y, z) -> fn.compute(new DensityFunction.SinglePointContext((int) x, (int) y, (int) z));
        int index = ExternSamplers.register(fn, sampler);
        // With a condition there is no GPU form; the sampler stays on the CPU.
        ExternSamplers.registerGpu(
                index,
                condition.isPresent() ? null : describe(fn, sampler, h, v, jitter, ret, salt));
        Node x = ctx.intern(new Node.IntToDouble(new INode.IntCoord(0)));
        // When the grid is flat, the transcription never reads y, so the call passes a constant
        // 0.0 instead of the y coordinate.
        Node y = v == 0 ? ctx.intern(new Node.Const(0.0)) : ctx.intern(new Node.IntToDouble(new INode.IntCoord(1)));
        Node z = ctx.intern(new Node.IntToDouble(new INode.IntCoord(2)));
        Node call = ctx.intern(new Node.StaticCall(
                "dev/milemex/generatoraccelerator2/dfc/runtime/ExternSamplers", "sample",
                "(IDDD)D", List.of(new INode.IntConst(index), x, y, z)));
        // fn's declared minimum and maximum travel with the call node, multiplied by 1.0.
        return ctx.intern(new Node.MulOrAdd(true, call, 1.0, fn.minValue(), fn.maxValue()));
    }

    /**
     * Build the GPU description, or {@code null} (with the reason logged once) if the transcription
     * differs from the sampler at any of the drawn points.
     */
    private static ExternSamplers.GpuForm describe(
            DensityFunction fn, ExternSamplers.Sampler sampler, int h, int v, float jitter, int ret, int salt) {
        // Any failure to read the seed, including a missing class or field, refuses the GPU form
        // instead of throwing.
        long seed;
        try {
            seed = Reflect.type(HOOKS).getField("WORLD_SEED").getLong(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return refuse("the world seed (" + e + ")");
        }
        // Layout read by litho_cellular: grid sizes, jitter spans, return type, salt, seed words.
        int[] p = {h, v, (int) (h * jitter), (int) (v * jitter), ret, salt, (int) seed, (int) (seed >>> 32)};
        // Half the points near the origin, half across the whole world.
        Random r = new Random(1667591276L);
        for (int i = 0; i < 1024; i++) {
            int span = i < 512 ? 4096 : 30_000_000;
            int sx = r.nextInt(2 * span) - span;
            // y stays in [-512, 511] for all points; only x and z widen for the second half.
            int sy = r.nextInt(1024) - 512;
            int sz = r.nextInt(2 * span) - span;
            double want = sampler.sample(sx, sy, sz);
            double got = sample(p, sx, sy, sz);
            // Comparing raw bits makes -0.0 against +0.0, or differing NaN bit patterns, count as
            // a mismatch.
            if (Double.doubleToRawLongBits(want) != Double.doubleToRawLongBits(got)) {
                return refuse("the transcription differs at " + sx + ", " + sy + ", " + sz
                        + " (" + want + " vs " + got + ")");
            }
        }
        return new ExternSamplers.GpuForm(2, p, new float[0], NO_TABLE);
    }

    /**
     * Always returns null, so callers can write return refuse(...).
     */
    private static ExternSamplers.GpuForm refuse(String why) {
        if (!refusalLogged) {
            refusalLogged = true;
            Ga2Log.get("Compat").info("Lithostitched cellular: {} -> CPU", why);
        }
        return null;
    }

    /** OpenCL twin of {@link #sample}, with unsigned arithmetic where Java wraps. */
    static final String CL =
            "ulong lc_next(ulong* st, int bits) { *st = (*st * 25214903917UL + 11UL) & 281474976710655UL; return *st >> (48 - bits); }\n" +
            "int lc_next_int(ulong* st, int bound) {\n" +
            "  if ((bound & (bound - 1)) == 0) return (int) (((long) bound * (long) (int) lc_next(st, 31)) >> 31);\n" +
            "  int j, k;\n" +
            "  do { j = (int) lc_next(st, 31); k = j % bound; } while ((int) ((uint) j - (uint) k + (uint) (bound - 1)) < 0);\n" +
            "  return k;\n" +
            "}\n" +
            "int lc_floor_div(int a, int b) { int q = a / b; return (q * b != a && (a < 0) != (b < 0)) ? q - 1 : q; }\n" +
            "double litho_cellular(__global const int* p, __global const float* fp, __global const float* rv, double x, double y, double z) {\n" +
            "  int bx = (int) x, by = (int) y, bz = (int) z;\n" +
            "  int h = p[0], v = p[1], jh = p[2], jv = p[3], ret = p[4], salt = p[5];\n" +
            "  ulong seed = (ulong) (uint) p[6] | ((ulong) (uint) p[7] << 32);\n" +
            "  int flat = v == 0;\n" +
            "  int gx = lc_floor_div(bx, h), gz = lc_floor_div(bz, h), gy = flat ? 0 : lc_floor_div(by, v);\n" +
            "  float d1 = FLT_MAX, d2 = FLT_MAX, value = FLT_MAX;\n" +
            "  for (int xo = -1; xo <= 1; xo++) {\n" +
            "    for (int yo = flat ? 0 : -1; yo <= (flat ? 0 : 1); yo++) {\n" +
            "      for (int zo = -1; zo <= 1; zo++) {\n" +
            "        ulong s = (ulong) (long) (gx + xo) * 341873128712UL + (ulong) (long) (gz + zo) * 132897987541UL + seed + (ulong) (long) salt;\n" +
            "        if (!flat) s += (ulong) (long) (gy + yo) * 297845856431UL;\n" +
            "        ulong st = (s ^ 25214903917UL) & 281474976710655UL;\n" +
            "        int tx = (int) ((uint) (gx + xo) * (uint) h + (uint) lc_next_int(&st, jh + 1));\n" +
            "        int ty = flat ? 0 : (int) ((uint) (gy + yo) * (uint) v + (uint) lc_next_int(&st, jv + 1));\n" +
            "        int tz = (int) ((uint) (gz + zo) * (uint) h + (uint) lc_next_int(&st, jh + 1));\n" +
            "        float cell = (float) (int) lc_next(&st, 24) * 5.9604645E-8f;\n" +
            "        double dx = (double) (int) ((uint) tx - (uint) bx), dz = (double) (int) ((uint) tz - (uint) bz);\n" +
            "        float distance;\n" +
            "        if (flat) {\n" +
            "          distance = (float) sqrt(dx * dx + dz * dz);\n" +
            "        } else {\n" +
            "          double dy = (double) (int) ((uint) ty - (uint) by);\n" +
            "          distance = (float) sqrt(dx * dx + dy * dy + dz * dz);\n" +
            "        }\n" +
            "        if (distance < d2) {\n" +
            "          if (distance < d1) { d2 = d1; d1 = distance; value = cell; } else d2 = distance;\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "  switch (ret) {\n" +
            "    case 0: return (double) value;\n" +
            "    case 1: return (double) d1;\n" +
            "    case 2: return (double) d2;\n" +
            "    case 3: return (double) (d2 + d1) * 0.5;\n" +
            "    case 4: return (double) (d2 - d1);\n" +
            "    case 5: return (double) (d2 * d1) * 0.5;\n" +
            "    default: return (double) (float) ((double) d1 / (double) d2);\n" +
            "  }\n" +
            "}\n" +
            "/* the setup's check: litho_cellular at given points */\n" +
            "__kernel void k_litho_cellular_test(__global const int* oi, __global const float* of, int io, int fo, int to, __global const double* xyz, int n,\n" +
            "                                    __global double* out) {\n" +
            "  int g = get_global_id(0);\n" +
            "  if (g >= n) return;\n" +
            "  out[g] = litho_cellular(oi + io, of + fo, of + to, xyz[g * 3], xyz[g * 3 + 1], xyz[g * 3 + 2]);\n" +
            "}\n";

    /**
     * Java reference of litho_cellular over the p layout from describe. It walks the 3×3×3
     * neighbour cells (3×3 when flat), places one jittered point per cell from a per-cell seeded
     * generator, and keeps the two nearest distances.
     */
    static double sample(int[] p, int bx, int by, int bz) {
        int h = p[0];
        int v = p[1];
        int jh = p[2];
        int jv = p[3];
        int ret = p[4];
        int salt = p[5];
        // The low word is masked because, without it, a negative p[6] would sign-extend and
        // overwrite the high 32 bits.
        long seed = ((long) p[7] << 32) | (p[6] & 0xFFFF_FFFFL);
        boolean flat = v == 0;
        // floorDiv rounds toward negative infinity, so bx = -1 with h = 16 lands in cell -1 rather
        // than 0.
        int gx = Math.floorDiv(bx, h);
        int gz = Math.floorDiv(bz, h);
        int gy = flat ? 0 : Math.floorDiv(by, v);
        // Starting at MAX_VALUE makes the first cell always take d1 and its value, with d2 still
        // MAX_VALUE until a second cell arrives.
        float d1 = Float.MAX_VALUE, d2 = Float.MAX_VALUE, value = Float.MAX_VALUE;
        // A one-element array lets next and nextInt advance the per-cell state in place.
        long[] st = new long[1];
        for (int xo = -1; xo <= 1; xo++) {
            for (int yo = flat ? 0 : -1; yo <= (flat ? 0 : 1); yo++) {
                for (int zo = -1; zo <= 1; zo++) {
                    // Java sums as `long` and the products wrap; Java evaluates left to right.
                    long s = flat
                            ? (long) (gx + xo) * 341873128712L + (long) (gz + zo) * 132897987541L + seed + salt
                            : (long) (gx + xo) * 341873128712L + (long) (gy + yo) * 297845856431L
                                    + (long) (gz + zo) * 132897987541L + seed + salt;
                    // Every cell reseeds from its own coordinates, so a cell's point does not
                    // depend on which neighbour the walk started from.
                    st[0] = (s ^ MULTIPLIER) & MASK;
                    // Draws must come in the order x, y, z, then the cell value; reordering them
                    // changes every point.
                    int tx = (gx + xo) * h + nextInt(st, jh + 1);
                    // Each offset lies in [0, span], because the bound is jh + 1 or jv + 1.
                    int ty = flat ? 0 : (gy + yo) * v + nextInt(st, jv + 1);
                    int tz = (gz + zo) * h + nextInt(st, jh + 1);
                    float cell = next(st, 24) * 5.9604645e-08f;
                    // tx - bx is int subtraction, which can wrap before widening; the OpenCL form
                    // reproduces this with uint casts.
                    double dx = tx - bx;
                    double dz = tz - bz;
                    // A flat grid measures in X and Z only.
                    float distance;
                    if (flat) {
                        distance = (float) Math.sqrt(dx * dx + dz * dz);
                    } else {
                        double dy = ty - by;
                        distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    }
                    // Keep the two nearest distances and the nearest cell's value.
                    if (distance < d2) {
                        // The comparisons are strict, so a distance equal to d1 only replaces d2,
                        // and one equal to d2 is dropped.
                        if (distance < d1) {
                            d2 = d1;
                            d1 = distance;
                            value = cell;
                        } else {
                            d2 = distance;
                        }
                    }
                }
            }
        }
        // With d1 = 3 and d2 = 5, ret 3 gives 4.0, ret 4 gives 2.0, ret 5 gives 7.5, and the
        // default gives 3f / 5f, a float widened to double.
        return switch (ret) {
            case 0 -> value;
            case 1 -> d1;
            case 2 -> d2;
            case 3 -> (d2 + d1) * 0.5;
            case 4 -> d2 - d1;
            case 5 -> d2 * d1 * 0.5;
            default -> d1 / d2;
        };
    }

    /**
     * One linear congruential step kept to 48 bits; the result is the top bits of the new state,
     * so bits = 24 yields values in [0, 2^24).
     */
    private static int next(long[] st, int bits) {
        st[0] = (st[0] * MULTIPLIER + 11L) & MASK;
        return (int) (st[0] >> (48 - bits));
    }

    /**
     * Follows the shape of java.util.Random.nextInt(bound). A power-of-two bound scales one draw;
     * for example, bound = 1 always gives 0. Other bounds, such as 9, loop until j - k + 8 does
     * not overflow negative, which rejects the uneven top range.
     */
    private static int nextInt(long[] st, int bound) {
        if ((bound & (bound - 1)) == 0) {
            return (int) (((long) bound * next(st, 31)) >> 31);
        }
        int j;
        int k;
        do {
            j = next(st, 31);
            k = j % bound;
        } while (j - k + (bound - 1) < 0);
        return k;
    }
}
