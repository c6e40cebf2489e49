/*
 * Turns a Lithostitched fast-noise config into a form the device can run, or refuses with null so
 * the caller keeps it on the CPU. describe reads the config's FNL object by reflection and accepts
 * it only when it is cellular noise with no fractal. describeCellular maps the enum settings to
 * the integer codes shared by cellular and the CL source. It then compares cellular with the mod's
 * sampler bit for bit at 1024 fixed points. Only after all of them match does it hand out the
 * packed int, float and table arrays; the CL kernel reads those arrays through offsets.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * Lithostitched's {@code fast_noise} density functions on the device. Only cellular noise without
 * a fractal is transcribed; each such config is checked point by point against the mod's own
 * sampler, and on the first point that differs by one bit it stays on the CPU.
 */
final class FastNoiseGpu {

	/**
	 * These must match the primes hard-coded in the OpenCL source.
	 */
	private static final int PRIME_X = 501125321;
	private static final int PRIME_Y = 1136930381;
	private static final int PRIME_Z = 1720413743;

	// transform types
	static final int T_NONE = 0;
	/**
	 * The CL source tests the bare literals 1, 2 and 3; code 0 matches no branch on either side,
	 * so the coordinates are only scaled by the frequency.
	 */
	static final int T_XY = 1;
	static final int T_XZ = 2;
	static final int T_OS2 = 3;

	// distance functions
	static final int D_EUCLIDEAN = 0;
	static final int D_EUCLIDEAN_SQ = 1;
	static final int D_MANHATTAN = 2;
	static final int D_HYBRID = 3;

	// return types
	static final int R_CELL_VALUE = 0;
	/**
	 * These codes go into ints[3]. The CL switch uses the literals 0 to 5 and sends any other
	 * value to the division case, so they must stay in step with both cellular and CL.
	 */
	static final int R_DISTANCE = 1;
	static final int R_DISTANCE2 = 2;
	static final int R_ADD = 3;
	static final int R_SUB = 4;
	static final int R_MUL = 5;
	static final int R_DIV = 6;

	/** OpenCL source: the device twin of {@link #cellular} and a kernel that samples it at given points. */
	static final String CL = "/* FastAbs: keeps -0.0 as Java's does */\nfloat fnl_abs(float f) { return f < 0.0f ? -f : f; }\nfloat fnl_cellular(__global const int* p, __global const float* fp, __global const float* rv, double x, double y, double z) {\n  int seed = p[0], transform = p[1], dist = p[2], ret = p[3];\n  x *= (double) fp[0]; y *= (double) fp[0]; z *= (double) fp[0];\n  if (transform == 1) {\n    double xy = x + y, s2 = xy * -0.211324865405187;\n    z *= 0.577350269189626; x += s2 - z; y = y + s2 - z; z += xy * 0.577350269189626;\n  } else if (transform == 2) {\n    double xz = x + z, s2 = xz * -0.211324865405187;\n    y *= 0.577350269189626; x += s2 - y; z += s2 - y; y += xz * 0.577350269189626;\n  } else if (transform == 3) {\n    double r = (x + y + z) * (2.0 / 3.0);\n    x = r - x; y = r - y; z = r - z;\n  }\n  int xr = x >= 0.0 ? (int) (x + 0.5) : (int) (x - 0.5);\n  int yr = y >= 0.0 ? (int) (y + 0.5) : (int) (y - 0.5);\n  int zr = z >= 0.0 ? (int) (z + 0.5) : (int) (z - 0.5);\n  float d0 = FLT_MAX, d1 = FLT_MAX;\n  int closest = 0;\n  float jitter = 0.39614353f * fp[1];\n  uint xp = (uint) (xr - 1) * 501125321u, ypb = (uint) (yr - 1) * 1136930381u, zpb = (uint) (zr - 1) * 1720413743u;\n  for (int xi = xr - 1; xi <= xr + 1; xi++) {\n    uint yp = ypb;\n    for (int yi = yr - 1; yi <= yr + 1; yi++) {\n      uint zp = zpb;\n      for (int zi = zr - 1; zi <= zr + 1; zi++) {\n        int hash = (int) (((uint) seed ^ xp ^ yp ^ zp) * 668265261u);\n        int idx = hash & (255 << 2);\n        float vx = (float) ((double) xi - x) + rv[idx] * jitter;\n        float vy = (float) ((double) yi - y) + rv[idx | 1] * jitter;\n        float vz = (float) ((double) zi - z) + rv[idx | 2] * jitter;\n        float d = dist == 2 ? fnl_abs(vx) + fnl_abs(vy) + fnl_abs(vz)\n          : dist == 3 ? (fnl_abs(vx) + fnl_abs(vy) + fnl_abs(vz)) + (vx * vx + vy * vy + vz * vz)\n          : vx * vx + vy * vy + vz * vz;\n        float m = d1 < d ? d1 : d;\n        d1 = m > d0 ? m : d0;\n        if (d < d0) { d0 = d; closest = hash; }\n        zp += 1720413743u;\n      }\n      yp += 1136930381u;\n    }\n    xp += 501125321u;\n  }\n  if (dist == 0 && ret != 0) {\n    d0 = (float) sqrt((double) d0);\n    if (ret != 1) d1 = (float) sqrt((double) d1);\n  }\n  switch (ret) {\n    case 0: return (float) closest * 0x1p-31f;\n    case 1: return d0 - 1.0f;\n    case 2: return d1 - 1.0f;\n    case 3: return (d1 + d0) * 0.5f - 1.0f;\n    case 4: return d1 - d0 - 1.0f;\n    case 5: return d1 * d0 * 0.5f - 1.0f;\n    default: return d0 / d1 - 1.0f;\n  }\n}\n/* the setup's check: fnl_cellular at given points */\n__kernel void k_fnl_cellular_test(__global const int* oi, __global const float* of, int io, int fo, int to, __global const double* xyz, int n,\n                                  __global float* out) {\n  int g = get_global_id(0);\n  if (g >= n) return;\n  out[g] = fnl_cellular(oi + io, of + fo, of + to, xyz[g * 3], xyz[g * 3 + 1], xyz[g * 3 + 2]);\n}\n";

	private FastNoiseGpu() {
	}

	/**
	 * Builds the device form of the config's {@code fnl}; {@code null} when it is not a cellular
	 * config the transcription matches.
	 */
	static ExternSamplers.GpuForm describe(Object config, ExternSamplers.Sampler sampler) {
		try {
			// field searches the config's class and its superclasses, so the fnl field may be
			// declared on a parent type.
			Field f = field(config.getClass(), "fnl");
			Object fnl = f.get(config);
			Class<?> fnlClass = fnl.getClass();
			// The check is on the exact class name, so a subclass with a different name is refused
			// even if it inherits the same fields.
			if (!fnlClass.getName().equals(FNL)) {
				return null; // not the FNL class the transcription follows
			}
			String noise = name(fnlClass, fnl, "mNoiseType");
			String fractal = name(fnlClass, fnl, "mFractalType");
			if (noise.equals("Cellular") && fractal.equals("None")) {
				return describeCellular(config, fnl, fnlClass, sampler);
			}
			// Reached for any noise or fractal other than Cellular with None, including the string
			// "null" that name gives for a null field.
			return refuse(config, "noise " + noise + ", fractal " + fractal);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any reflective failure, a null fnl (which throws NullPointerException) or a missing
			// field ends here as a logged refusal rather than an exception.
			return refuse(config, e.toString());
		}
	}

	/**
	 * Reads a cellular config's settings and checks {@link #cellular} against the mod's sampler at
	 * 1024 seeded points before handing out the device form.
	 */
	private static ExternSamplers.GpuForm describeCellular(Object config, Object fnl, Class<?> fnlClass,
			ExternSamplers.Sampler sampler) throws ReflectiveOperationException {
		int transform = switch (name(fnlClass, fnl, "mTransformType3D")) {
			case "None" -> T_NONE;
			case "ImproveXYPlanes" -> T_XY;
			case "ImproveXZPlanes" -> T_XZ;
			case "DefaultOpenSimplex2" -> T_OS2;
			default -> -1;
		};
		int dist = switch (name(fnlClass, fnl, "mCellularDistanceFunction")) {
			case "Euclidean" -> D_EUCLIDEAN;
			case "EuclideanSq" -> D_EUCLIDEAN_SQ;
			case "Manhattan" -> D_MANHATTAN;
			case "Hybrid" -> D_HYBRID;
			default -> -1;
		};
		int ret = switch (name(fnlClass, fnl, "mCellularReturnType")) {
			case "CellValue" -> R_CELL_VALUE;
			case "Distance" -> R_DISTANCE;
			case "Distance2" -> R_DISTANCE2;
			case "Distance2Add" -> R_ADD;
			case "Distance2Sub" -> R_SUB;
			case "Distance2Mul" -> R_MUL;
			case "Distance2Div" -> R_DIV;
			default -> -1;
		};
		// An enum name with no case maps to -1, so a setting added by a newer mod build is refused
		// rather than run with the wrong code.
		if (transform < 0 || dist < 0 || ret < 0) {
			return refuse(config, "settings");
		}
		int seed = field(fnlClass, "mSeed").getInt(fnl);
		float freq = field(fnlClass, "mFrequency").getFloat(fnl);
		float jitter = field(fnlClass, "mCellularJitterModifier").getFloat(fnl);
		float[] table = (float[]) field(fnlClass, "RandVecs3D").get(null);
		// The check against 1024 matters because cellular indexes the table at hash & 1020, up to
		// 1020 | 2 = 1022; a shorter table would fail there.
		if (table == null || table.length != 1024) {
			return refuse(config, "its random vectors");
		}
		int[] ints = new int[] { seed, transform, dist, ret };
		float[] floats = new float[] { freq, jitter };
		// half the points near the origin, half far out; every fourth one on whole coordinates
		Random random = new Random(474315584357L);
		for (int i = 0; i < 1024; i++) {
			// The first 512 points fall within ±4096 in x and z and the rest within ±3.0E7; y
			// always stays within ±512.
			double px = (i < 512 ? 4096.0 : 3.0E7) * (random.nextDouble() * 2.0 - 1.0);
			double py = 512.0 * (random.nextDouble() * 2.0 - 1.0);
			double pz = (i < 512 ? 4096.0 : 3.0E7) * (random.nextDouble() * 2.0 - 1.0);
			// Indices divisible by 4 (0, 4, 8, …) are floored to whole coordinates. These are the
			// points where rounding to the nearest cell sits on a boundary.
			if ((i & 3) == 0) {
				px = Math.floor(px);
				py = Math.floor(py);
				pz = Math.floor(pz);
			}
			float expected = (float) sampler.sample(px, py, pz);
			float actual = cellular(ints, floats, table, px, py, pz);
			// Comparing raw bits makes -0.0 and 0.0 count as different. Matching floats is not
			// enough: each bit has to agree.
			if (Float.floatToRawIntBits(expected) != Float.floatToRawIntBits(actual)) {
				return refuse(config, "the transcription differs at " + px + ", " + py + ", " + pz + " ("
						+ expected + " vs " + actual + ")");
			}
		}
		// Reached only after all 1024 points agree; the arrays returned are the same ones the
		// check ran on.
		return new ExternSamplers.GpuForm(1, ints, floats, table);
	}

	/**
	 * Logs at info and returns null; every refusal path goes through here, so the caller only has
	 * to test for null.
	 */
	private static ExternSamplers.GpuForm refuse(Object config, String why) {
		Ga2Log.get("Compat").info("Lithostitched fast noise {} -> CPU on GPU path: {}", config, why);
		return null;
	}

	private static java.lang.reflect.Field field(Class<?> type, String name)
			throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ignored) {
			} catch (LinkageError d) {
				// A field whose type cannot be loaded throws LinkageError; turning it into
				// NoSuchFieldException lets describe's catch treat it as a refusal.
				throw new NoSuchFieldException(
						name + " (" + c.getName() + " names a class this side does not have)");
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static String name(Class<?> type, Object target, String fieldName)
			throws ReflectiveOperationException {
		Object value = field(type, fieldName).get(target);
		// Enum settings are compared by constant name; anything else falls back to String.valueOf,
		// so null becomes "null".
		return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
	}

	private static float max(float a, float b) {
		return a > b ? a : b;
	}

	/** Rounds half away from zero. */
	private static int round(double f) {
		// For example, 2.5 gives 3, -2.5 gives (int) -3.0 = -3, and -0.4 gives (int) -0.9 = 0,
		// since the cast truncates toward zero.
		return f >= 0.0 ? (int) (f + 0.5) : (int) (f - 0.5);
	}

	/**
	 * CPU transcription of the mod's 3-D cellular noise; the device runs the same steps in
	 * {@link #CL}.
	 */
	static float cellular(int[] settings, float[] settingsFloats, float[] randVecs, double x0, double y0, double z0) {
		int seed = settings[0];
		int transform = settings[1];
		int distanceFunction = settings[2];
		int returnType = settings[3];
		// The frequency is widened to double before multiplying, as the CL source does with
		// (double) fp[0], so both sides round the same way.
		double x = x0 * (double) settingsFloats[0];
		double y = y0 * (double) settingsFloats[0];
		double z = z0 * (double) settingsFloats[0];
		if (transform == T_XY) {
			// ImproveXYPlanes
			double xy = x + y;
			double s2 = xy * -0.211324865405187;
			z = z * 0.577350269189626;
			x = x + (s2 - z);
			y = y + s2 - z;
			z = z + xy * 0.577350269189626;
		} else if (transform == T_XZ) {
			// ImproveXZPlanes
			double xz = x + z;
			double s2 = xz * -0.211324865405187;
			y = y * 0.577350269189626;
			x = x + (s2 - y);
			z = z + (s2 - y);
			y = y + xz * 0.577350269189626;
		} else if (transform == T_OS2) {
			// DefaultOpenSimplex2
			double r = (x + y + z) * 0.6666666666666666;
			x = r - x;
			y = r - y;
			z = r - z;
		}
		int xr = round(x);
		int yr = round(y);
		int zr = round(z);
		float distance0 = Float.MAX_VALUE;
		float distance1 = Float.MAX_VALUE;
		int closestHash = 0;
		float jitter = 0.39614353f * settingsFloats[1];
		// Int multiplication wraps modulo 2^32 just like the CL source's uint arithmetic. Each
		// loop then adds the prime instead of multiplying again, on both sides.
		int xPrimed = (xr - 1) * PRIME_X;
		int yPrimedBase = (yr - 1) * PRIME_Y;
		int zPrimedBase = (zr - 1) * PRIME_Z;
		for (int xi = xr - 1; xi <= xr + 1; xi++) {
			int yPrimed = yPrimedBase;
			for (int yi = yr - 1; yi <= yr + 1; yi++) {
				int zPrimed = zPrimedBase;
				for (int zi = zr - 1; zi <= zr + 1; zi++) {
					int hash = (seed ^ xPrimed ^ yPrimed ^ zPrimed) * 668265261;
					// 1020 keeps bits 2 to 9, so idx is a multiple of 4 from 0 to 1020 and idx | 1
					// and idx | 2 pick the next two table entries.
					int idx = hash & 1020;
					// The difference is taken in double and then narrowed to float, matching the
					// CL source's (float) ((double) xi - x).
					float vx = (float) (xi - x) + randVecs[idx] * jitter;
					float vy = (float) (yi - y) + randVecs[idx | 1] * jitter;
					float vz = (float) (zi - z) + randVecs[idx | 2] * jitter;
					float f;
					switch (distanceFunction) {
					case D_MANHATTAN:
						f = abs(vx) + abs(vy) + abs(vz);
						break;
					case D_HYBRID:
						f = (abs(vx) + abs(vy) + abs(vz)) + (vx * vx + vy * vy + vz * vz);
						break;
					default: // Euclidean, EuclideanSq
						f = vx * vx + vy * vy + vz * vz;
						break;
					}
					float d = f;
					// This keeps the second-smallest distance. For example, with distance0 = 1,
					// distance1 = MAX and d = 0.5: min gives 0.5, max with 1 gives 1, so distance1
					// becomes 1 and distance0 then becomes 0.5.
					distance1 = max(min(distance1, d), distance0);
					if (d < distance0) {
						distance0 = d;
						closestHash = hash;
					}
					zPrimed += PRIME_Z;
				}
				yPrimed += PRIME_Y;
			}
			xPrimed += PRIME_X;
		}
		// Only Euclidean takes square roots; EuclideanSq keeps squared values, and CellValue uses
		// the hash instead of the distances.
		if (distanceFunction == D_EUCLIDEAN && returnType != R_CELL_VALUE) {
			distance0 = (float) Math.sqrt(distance0);
			// Distance reads only distance0, so the second root is skipped for it.
			if (returnType != R_DISTANCE) {
				distance1 = (float) Math.sqrt(distance1);
			}
		}
		float f;
		switch (returnType) {
		case R_CELL_VALUE:
			// Scales the hash by 2^-31 into [-1, 1); for example, a hash of 2^30 gives 0.5.
			f = closestHash * 0x1p-31f;
			break;
		case R_DISTANCE:
			f = distance0 - 1.0f;
			break;
		case R_DISTANCE2:
			f = distance1 - 1.0f;
			break;
		case R_ADD:
			f = (distance1 + distance0) * 0.5f - 1.0f;
			break;
		case R_SUB:
			f = distance1 - distance0 - 1.0f;
			break;
		case R_MUL:
			f = distance1 * distance0 * 0.5f - 1.0f;
			break;
		default: // Distance2Div
			f = distance0 / distance1 - 1.0f;
			break;
		}
		return f;
	}

	private static float min(float a, float b) {
		return a < b ? a : b;
	}

	private static float abs(float f) {
		return f < 0.0f ? -f : f; // keeps -0.0, like the device's fnl_abs
	}

	static final String FNL = "dev.worldgen.lithostitched.api.worldgen.densityfunction.fastnoise.FNL";
}
