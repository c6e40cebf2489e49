/*
 * Registers a lowering for Lithostitched's fast noise density function when both its classes load
 * and the config exposes sample(double, double, double). Lowering reads the function's config
 * holder, scales and shift functions. It binds a sampler to the config and registers it with
 * ExternSamplers. It then emits a call whose coordinates are each axis times its scale plus the
 * lowered shift. register also appends an OpenCL cellular sampler, fnl_cellular, and its test
 * kernel to the GPU sources.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Lowers Lithostitched's fast noise density function to a call of its config's own {@code sample},
 * and supplies the OpenCL source of its cellular noise for the GPU form.
 */
public final class LithostitchedDensity {

    /**
     * Lithostitched's mod id as a public constant.
     */
    public static final String MOD_ID = "lithostitched";

    static final String FAST_NOISE =
            "dev.worldgen.lithostitched.impl.worldgen.densityfunction.FastNoiseDensityFunction";
    static final String CONFIG =
            "dev.worldgen.lithostitched.api.worldgen.densityfunction.fastnoise.FastNoiseConfig";

    private LithostitchedDensity() {}

    /**
     * Sample's shape, (double, double, double) → double; it is used both to find the config's
     * method and as the lambda's signature.
     */
    private static final MethodType XYZ = MethodType.methodType(double.class, double.class, double.class, double.class);

    /**
     * If either class is absent or the function type is not a DensityFunction, nothing is
     * registered and no GPU source is added.
     */
    public static void register() {
        Class<?> type = Reflect.type(FAST_NOISE);
        Class<?> config = Reflect.type(CONFIG);
        if (type == null || config == null || !DensityFunction.class.isAssignableFrom(type)) {
            return;
        }
        MethodHandle sample;
        try {
            // A lookup failure is logged and registration stops, so the function keeps its own
            // code and the GPU source is not added.
            sample = MethodHandles.lookup().findVirtual(config, "sample", XYZ);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ga2Log.get("Compat").info("Lithostitched fast noise: unknown shape ({}) -> own code",
                    e.toString());
            return;
        }
        // In the appended OpenCL, fnl_cellular scales by fp[0] and applies the transform chosen by
        // p[1]. It rounds to the nearest lattice point, walks 27 neighbours with jitter read from
        // rv by hash, measures by the distance kind in p[2], and returns by p[3].
        DensityFunctionLowering.register((Class) type,
                (fn, ctx) -> lower(fn, ctx, config, sample));

        // The GPU twin of the config's cellular sampling.
        ExternSamplers.addGpuSource("""
                /* FastAbs: keeps -0.0 as Java's does */
                float fnl_abs(float f) { return f < 0.0f ? -f : f; }
                float fnl_cellular(__global const int* p, __global const float* fp, __global const float* rv, double x, double y, double z) {
                  int seed = p[0], transform = p[1], dist = p[2], ret = p[3];
                  x *= (double) fp[0]; y *= (double) fp[0]; z *= (double) fp[0];
                  if (transform == 1) {
                    double xy = x + y, s2 = xy * -0.211324865405187;
                    z *= 0.577350269189626; x += s2 - z; y = y + s2 - z; z += xy * 0.577350269189626;
                  } else if (transform == 2) {
                    double xz = x + z, s2 = xz * -0.211324865405187;
                    y *= 0.577350269189626; x += s2 - y; z += s2 - y; y += xz * 0.577350269189626;
                  } else if (transform == 3) {
                    double r = (x + y + z) * (2.0 / 3.0);
                    x = r - x; y = r - y; z = r - z;
                  }
                  int xr = x >= 0.0 ? (int) (x + 0.5) : (int) (x - 0.5);
                  int yr = y >= 0.0 ? (int) (y + 0.5) : (int) (y - 0.5);
                  int zr = z >= 0.0 ? (int) (z + 0.5) : (int) (z - 0.5);
                  float d0 = FLT_MAX, d1 = FLT_MAX;
                  int closest = 0;
                  float jitter = 0.39614353f * fp[1];
                  uint xp = (uint) (xr - 1) * 501125321u, ypb = (uint) (yr - 1) * 1136930381u, zpb = (uint) (zr - 1) * 1720413743u;
                  for (int xi = xr - 1; xi <= xr + 1; xi++) {
                    uint yp = ypb;
                    for (int yi = yr - 1; yi <= yr + 1; yi++) {
                      uint zp = zpb;
                      for (int zi = zr - 1; zi <= zr + 1; zi++) {
                        int hash = (int) (((uint) seed ^ xp ^ yp ^ zp) * 668265261u);
                        int idx = hash & (255 << 2);
                        float vx = (float) ((double) xi - x) + rv[idx] * jitter;
                        float vy = (float) ((double) yi - y) + rv[idx | 1] * jitter;
                        float vz = (float) ((double) zi - z) + rv[idx | 2] * jitter;
                        float d = dist == 2 ? fnl_abs(vx) + fnl_abs(vy) + fnl_abs(vz)
                          : dist == 3 ? (fnl_abs(vx) + fnl_abs(vy) + fnl_abs(vz)) + (vx * vx + vy * vy + vz * vz)
                          : vx * vx + vy * vy + vz * vz;
                        float m = d1 < d ? d1 : d;
                        d1 = m > d0 ? m : d0;
                        if (d < d0) { d0 = d; closest = hash; }
                        zp += 1720413743u;
                      }
                      yp += 1136930381u;
                    }
                    xp += 501125321u;
                  }
                  if (dist == 0 && ret != 0) {
                    d0 = (float) sqrt((double) d0);
                    if (ret != 1) d1 = (float) sqrt((double) d1);
                  }
                  switch (ret) {
                    case 0: return (float) closest * 0x1p-31f;
                    case 1: return d0 - 1.0f;
                    case 2: return d1 - 1.0f;
                    case 3: return (d1 + d0) * 0.5f - 1.0f;
                    case 4: return d1 - d0 - 1.0f;
                    case 5: return d1 * d0 * 0.5f - 1.0f;
                    default: return d0 / d1 - 1.0f;
                  }
                }
                /* the setup's check: fnl_cellular at given points */
                __kernel void k_fnl_cellular_test(__global const int* oi, __global const float* of, int io, int fo, int to, __global const double* xyz, int n,
                                                  __global float* out) {
                  int g = get_global_id(0);
                  if (g >= n) return;
                  out[g] = fnl_cellular(oi + io, of + fo, of + to, xyz[g * 3], xyz[g * 3 + 1], xyz[g * 3 + 2]);
                }
                """);
    }

    /**
     * Lowers a fast noise function to a call of its config's sampler at the scaled, shifted
     * coordinates.
     */
    private static Node lower(DensityFunction fn, DensityFunctionLowering.Context ctx,
                              Class<?> configType, MethodHandle sample) {
        // These six components are read in this order; the index positions below depend on it.
        Object[] c = Reflect.components(fn, FAST_NOISE,
                "config", "xzScale", "yScale", "shiftX", "shiftY", "shiftZ");
        // An unbound holder has no value to sample, so it declines rather than calling value().
        if (c == null || !(c[0] instanceof Holder<?> holder) || !holder.isBound()
                || !(c[1] instanceof Double xzScale) || !(c[2] instanceof Double yScale)
                || !(c[3] instanceof DensityFunction shiftX) || !(c[4] instanceof DensityFunction shiftY)
                || !(c[5] instanceof DensityFunction shiftZ)) {
            return null;
        }
        Object config = holder.value();
        // The handle takes the config's own type; any other config declines.
        if (!configType.isInstance(config)) {
            return null;
        }
        // A null sampler declines the whole function.
        ExternSamplers.Sampler sampler = sampler(config, configType, sample);
        if (sampler == null) {
            return null;
        }
        // The returned index is the first argument of the emitted call, and it also keys the GPU
        // form.
        int index = ExternSamplers.register(config, sampler);
        ExternSamplers.registerGpu(index, FastNoiseGpu.describe(config, sampler));

        // x and z share xzScale, while y uses yScale. Each shift is lowered independently.
        Node x = axis(ctx, 0, xzScale, ctx.lower(shiftX));
        Node y = axis(ctx, 1, yScale, ctx.lower(shiftY));
        Node z = axis(ctx, 2, xzScale, ctx.lower(shiftZ));
        return ctx.intern(new Node.StaticCall(
                "dev/milemex/generatoraccelerator2/dfc/runtime/ExternSamplers", "sample",
                "(IDDD)D", List.of(new INode.IntConst(index), x, y, z)));
    }

    /**
     * With a zero scale, {@code coordinate * 0 + shift} equals the constant shift, except for a
     * {@code -0.0} shift, which the sum can turn into {@code +0.0}; that case keeps the full form.
     */
    private static final long NEGATIVE_ZERO = Double.doubleToRawLongBits(-0.0);

    /**
     * Returns shift alone only for a zero scale with a constant shift that is not -0.0. Otherwise
     * it emits a multiply then an add; for example, scale 0.25 at coordinate 8 gives 2.0 plus the
     * shift.
     */
    private static Node axis(DensityFunctionLowering.Context ctx, int axis, double scale, Node shift) {
        if (scale == 0.0 && shift instanceof Node.Const c
                && Double.doubleToRawLongBits(c.value()) != NEGATIVE_ZERO) {
            return shift;
        }
        Node coord = ctx.intern(new Node.IntToDouble(new INode.IntCoord(axis)));
        // Multiply and add are separate $op calls, keeping the two-step order of coordinate *
        // scale + shift.
        Node scaled = ctx.intern(new Node.StaticCall("$op", "dmul", "(DD)D",
                List.of(coord, ctx.intern(new Node.Const(scale)))));
        return ctx.intern(new Node.StaticCall("$op", "dadd", "(DD)D", List.of(scaled, shift)));
    }

    /**
     * A sampler bound to the config, built through the lambda metafactory, or through a bound
     * method handle if that fails.
     */
    private static ExternSamplers.Sampler sampler(Object config, Class<?> configType, MethodHandle sample) {
        // The metafactory produces a Sampler whose sample calls config.sample directly;
        // invoke(config) binds the receiver.
        try {
            MethodHandles.Lookup caller = MethodHandles.lookup();
            CallSite site = LambdaMetafactory.metafactory(caller,
                    "sample", MethodType.methodType(ExternSamplers.Sampler.class, configType),
                    XYZ, sample, XYZ);
            return (ExternSamplers.Sampler) site.getTarget().invoke(config);
        } catch (Throwable t) {
            // Fallback: invokeExact needs exact double types, hence the casts, and any Throwable
            // from the call is rethrown unchecked as an IllegalStateException.
            MethodHandle bound = sample.bindTo(config);
            return (x, y, z) -> {
                try {
                    return (double) bound.invokeExact((double) x, (double) y, (double) z);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            };
        }
    }
}
