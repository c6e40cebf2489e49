/*
 * Reproduces one case of Spelunkery's FastNoiseLite cellular noise without running it. The static
 * initializer reads the noise class's private fields and enum constants by reflection, and sets
 * READY only if every lookup worked. getNoise checks the settings of the given noise object. It
 * answers from the thread's Last entry when the point and settings repeat, and otherwise calls
 * search. search rebuilds the corner data through cells only when the rounded cell, seed or jitter
 * changes. searched and shared add the live per-thread counts to those banked by retired entries.
 */
package dev.milemex.generatoraccelerator2.compat.spelunkery;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.memory.ThreadEntries;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;

/**
 * Cellular noise for Spelunkery's FastNoiseLite. The per-corner hashes and
 * jitter offsets of the last rounded cell are cached per thread, and a sample
 * at the same point with the same settings reuses the last answer. Only
 * cellular noise without fractal, with squared Euclidean distance and a cell
 * value or distance ratio return is handled; everything else goes to the
 * original. A sampled share of answers is checked against the original.
 */
public final class SpelunkeryCells {

    private static final Logger LOGGER = Ga2Log.get("Compat");

    // Counts banked by retired thread entries; live entries are added on read.
    private static final LongAdder RETIRED_SEARCHED = new LongAdder();
    private static final LongAdder RETIRED_SHARED = new LongAdder();

    /**
     * The one-slot array lets the forEach lambda add each live thread's count to the banked total.
     */
    public static long searched() {
        long[] n = {RETIRED_SEARCHED.sum()};
        LAST.forEach(l -> n[0] += l.searched);
        return n[0];
    }

    /**
     * Adds up answers reused from a repeated sample, the same way searched adds up searches.
     */
    public static long shared() {
        long[] n = {RETIRED_SHARED.sum()};
        LAST.forEach(l -> n[0] += l.shared);
        return n[0];
    }

    private static final VerifyCounter VERIFY = new VerifyCounter("spelunkery");

    /**
     * Handles into the noise object's settings fields. They are read on every call, so each sample
     * sees the object's current configuration.
     */
    private static final VarHandle SEED;
    private static final VarHandle FREQUENCY;
    private static final VarHandle NOISE_TYPE;
    private static final VarHandle TRANSFORM;
    private static final VarHandle FRACTAL;
    private static final VarHandle DISTANCE;
    private static final VarHandle RETURN;
    private static final VarHandle JITTER;
    /**
     * cells reads three floats per corner at offsets up to 1022, so the table needs at least 1024
     * entries.
     */
    private static final float[] VECS;
    /**
     * Enum constants that are compared by identity against the values read from the noise object.
     */
    private static final Object CELLULAR;
    private static final Object NO_FRACTAL;
    private static final Object EUCLIDEAN_SQ;
    private static final Object CELL_VALUE;
    private static final Object DISTANCE2_DIV;
    private static final Object XZ;
    private static final Object XY;
    private static final Object DEFAULT_OS2;
    private static final boolean READY;

    static {
        // Locals come first so that each final static is assigned exactly once below, whether or
        // not the lookups succeed; after a failure the rest stay null.
        VarHandle sd = null, fr = null, nt = null, tf = null, ft = null,
                df = null, rt = null, jt = null;
        float[] vecs = null;
        Object cl = null, nf = null, se = null, rv = null, rd = null,
                xz = null, xy = null, os2 = null;
        boolean ok = false;
        try {
            // The class is loaded without initialising it, through this class's loader. If it is
            // absent, the catch runs and READY stays false.
            Class<?> c = Class.forName(
                    "com.ordana.spelunkery.worldgen.feature_configs.util.FastNoiseLite",
                    false, SpelunkeryCells.class.getClassLoader());
            // privateLookupIn gives access to the private fields read below.
            MethodHandles.Lookup l =
                    MethodHandles.privateLookupIn(c, MethodHandles.lookup());
            sd = l.findVarHandle(c, "mSeed", int.class);
            fr = l.findVarHandle(c, "mFrequency", float.class);
            nt = handle(l, c, "mNoiseType");
            tf = handle(l, c, "mTransformType3D");
            ft = handle(l, c, "mFractalType");
            df = handle(l, c, "mCellularDistanceFunction");
            rt = handle(l, c, "mCellularReturnType");
            jt = l.findVarHandle(c, "mCellularJitterModifier", float.class);
            Field rv3 = c.getDeclaredField("RandVecs3D");
            rv3.setAccessible(true);
            vecs = (float[]) rv3.get(null);
            cl = constant(c, "NoiseType", "Cellular");
            nf = constant(c, "FractalType", "None");
            se = constant(c, "CellularDistanceFunction", "EuclideanSq");
            rv = constant(c, "CellularReturnType", "CellValue");
            rd = constant(c, "CellularReturnType", "Distance2Div");
            xz = constant(c, "TransformType3D", "ImproveXZPlanes");
            xy = constant(c, "TransformType3D", "ImproveXYPlanes");
            os2 = constant(c, "TransformType3D", "DefaultOpenSimplex2");
            // READY also needs the vector table to reach index 1020 plus 2.
            ok = vecs != null && vecs.length >= 1024;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failure is logged here and only turns this path off; getNoise then hands every
            // call to the original.
            LOGGER.warn("Spelunkery FastNoiseLite unreadable -> stripes use own noise", e);
        }
        SEED = sd; FREQUENCY = fr; NOISE_TYPE = nt; TRANSFORM = tf; FRACTAL = ft;
        DISTANCE = df; RETURN = rt; JITTER = jt; VECS = vecs; CELLULAR = cl;
        NO_FRACTAL = nf; EUCLIDEAN_SQ = se; CELL_VALUE = rv; DISTANCE2_DIV = rd;
        XZ = xz; XY = xy; DEFAULT_OS2 = os2; READY = ok;
        // One entry per thread; a retired entry banks its counters.
        LAST = new ThreadEntries<>(Last::new, l -> {
            RETIRED_SEARCHED.add(l.searched);
            RETIRED_SHARED.add(l.shared);
        });
    }

    private static VarHandle handle(MethodHandles.Lookup l, Class<?> c, String name)
            throws ReflectiveOperationException {
        // Used for the enum-typed fields, whose types are not named here; unreflectVarHandle takes
        // the type from the Field.
        return l.unreflectVarHandle(c.getDeclaredField(name));
    }

    /** Enum constants of nested types, found once by name. */
    private static Object constant(Class<?> owner, String enumName, String value)
            throws ClassNotFoundException {
        // Looks for a nested enum with the given simple name, then a constant by name(). With no
        // match it throws ClassNotFoundException, which the initializer's catch treats like any
        // other missing piece.
        for (Class<?> inner : owner.getDeclaredClasses()) {
            if (inner.getSimpleName().equals(enumName) && inner.isEnum()) {
                for (Object o : inner.getEnumConstants()) {
                    if (((Enum<?>) o).name().equals(value)) return o;
                }
            }
        }
        throw new ClassNotFoundException(owner.getName() + "." + enumName + "." + value);
    }

    /** The last sample and the corners of the last cell searched on a thread. */
    private static final class Last {
        /**
         * x, y and z hold the raw double bits of the last point. cellValue and ratio keep both
         * answers, so one search serves either return type.
         */
        long x = Long.MIN_VALUE, y, z;
        int seed;
        float frequency, jitter;
        Object transform;
        float cellValue, ratio;
        /**
         * cells tells whether the corner arrays are filled; cellX to cellJitterBits are the key
         * they were built for.
         */
        boolean cells;
        int cellX, cellY, cellZ, cellSeed, cellJitterBits;
        /**
         * Holds 27 corners at index xi*9 + yi*3 + zi. cells fills them and search reads them in
         * that same order.
         */
        final int[] hash = new int[27];
        final float[] jx = new float[27], jy = new float[27], jz = new float[27];
        /**
         * Scratch space for the offsets from the point to the three corner coordinates on each
         * axis.
         */
        final float[] ax = new float[3], ay = new float[3], az = new float[3];
        long searched, shared;
    }

    private static final ThreadEntries<Last> LAST;

    private SpelunkeryCells() {}

    public static float getNoise(Object noise, double x, double y, double z,
                                 Operation<Float> original) {
        // !READY is tested first because the handles are null after a failed setup. Any other
        // noise type, any fractal or any other distance function goes to the original.
        if (!READY || NOISE_TYPE.get(noise) != CELLULAR
                || FRACTAL.get(noise) != NO_FRACTAL
                || DISTANCE.get(noise) != EUCLIDEAN_SQ) {
            return original.call(noise, x, y, z);
        }
        Object ret = RETURN.get(noise);
        boolean wantsValue = ret == CELL_VALUE;
        // Only the two return types that search computes are handled here.
        if (!wantsValue && ret != DISTANCE2_DIV) return original.call(noise, x, y, z);

        int seed = (int) SEED.get(noise);
        float frequency = (float) FREQUENCY.get(noise);
        float jitter = (float) JITTER.get(noise);
        Object transform = TRANSFORM.get(noise);
        // Raw bits make the repeat test exact, so 0.0 and -0.0 count as different points.
        long bx = Double.doubleToRawLongBits(x);
        long by = Double.doubleToRawLongBits(y);
        long bz = Double.doubleToRawLongBits(z);
        Last last = LAST.get();
        float answer;
        // A hit needs the same point bits, seed, frequency and jitter bits, and the same transform
        // constant. The return type is not part of the key because both answers are stored.
        if (last.x == bx && last.y == by && last.z == bz
                && last.seed == seed
                && Float.floatToRawIntBits(last.frequency) == Float.floatToRawIntBits(frequency)
                && Float.floatToRawIntBits(last.jitter) == Float.floatToRawIntBits(jitter)
                && last.transform == transform) {
            last.shared += 1;
            answer = wantsValue ? last.cellValue : last.ratio;
        } else {
            // search fills cellValue and ratio, and the key is written after it.
            search(last, seed, frequency, jitter, transform, x, y, z);
            last.x = bx; last.y = by; last.z = bz; last.seed = seed;
            last.frequency = frequency; last.jitter = jitter; last.transform = transform;
            last.searched += 1;
            answer = wantsValue ? last.cellValue : last.ratio;
        }
        // On calls that VERIFY.sample() picks, the original also runs and must match bit for bit;
        // the point and return type go into the report.
        if (VERIFY.sample()) {
            float own = original.call(noise, x, y, z);
            VERIFY.result(Float.floatToRawIntBits(own) == Float.floatToRawIntBits(answer),
                    "(" + x + ", " + y + ", " + z + ") " + ret, own, answer);
        }
        return answer;
    }

    /**
     * Cellular search over the [3, 3, 3] corners around the rounded point: the
     * transform rewrites x, y, z in place, then the two nearest squared
     * distances and the hash of the closest corner are found in x/y/z order.
     */
    private static void search(Last out, int seed, float frequency, float jitterModifier,
                               Object transform, double x, double y, double z) {
        // The point is scaled and transformed in local copies, so the key stored by getNoise keeps
        // the unscaled coordinates.
        x *= frequency;
        y *= frequency;
        z *= frequency;
        // Domain rotation for the 3D transform types; any other leaves the point as it is
        if (transform == XY) {
            double xy = x + y;
            double s2 = xy * -0.211324865405187;
            z *= 0.577350269189626;
            x += s2 - z;
            y = y + s2 - z;
            z += xy * 0.577350269189626;
        } else if (transform == XZ) {
            double xz = x + z;
            double s2 = xz * -0.211324865405187;
            y *= 0.577350269189626;
            x += s2 - y;
            z += s2 - y;
            y += xz * 0.577350269189626;
        } else if (transform == DEFAULT_OS2) {
            double r = (x + y + z) * 0.6666666666666666;
            x = r - x;
            y = r - y;
            z = r - z;
        }

        // Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and -0.4 gives (int) -0.9 = 0.
        int xr = x >= 0.0 ? (int) (x + 0.5) : (int) (x - 0.5);
        int yr = y >= 0.0 ? (int) (y + 0.5) : (int) (y - 0.5);
        int zr = z >= 0.0 ? (int) (z + 0.5) : (int) (z - 0.5);

        float distance0 = Float.MAX_VALUE;
        float distance1 = Float.MAX_VALUE;
        int closestHash = 0;

        // The bits of cellularJitter are part of the corner key, so a changed modifier rebuilds
        // the corners.
        float cellularJitter = 0.39614353F * jitterModifier;

        // corner hashes and jitter are reused while cell, seed and jitter stay the same
        if (!out.cells || out.cellX != xr || out.cellY != yr || out.cellZ != zr
                || out.cellSeed != seed
                || out.cellJitterBits != Float.floatToRawIntBits(cellularJitter)) {
            cells(out, seed, cellularJitter, xr, yr, zr);
        }

        // Offsets from the transformed point to xr-1, xr and xr+1, and likewise on y and z. They
        // change with every point, even inside the same cell, so only the corner data is ever
        // skipped.
        float[] ax = out.ax, ay = out.ay, az = out.az;
        for (int k = 0; k < 3; k++) {
            ax[k] = (float) (xr - 1 + k - x);
            ay[k] = (float) (yr - 1 + k - y);
            az[k] = (float) (zr - 1 + k - z);
        }

        int[] hash = out.hash;
        float[] jx = out.jx, jy = out.jy, jz = out.jz;
        int c = 0;
        // The a, b, d loops walk c = a*9 + b*3 + d, which matches the order in which cells filled
        // the arrays.
        for (int a = 0; a < 3; a++) {
            float fx = ax[a];
            for (int b = 0; b < 3; b++) {
                float fy = ay[b];
                for (int d = 0; d < 3; d++, c++) {
                    float vecX = fx + jx[c];
                    float vecY = fy + jy[c];
                    float vecZ = az[d] + jz[c];
                    float newDistance = vecX * vecX + vecY * vecY + vecZ * vecZ;
                    // Keeps the second-smallest distance as max(min(distance1, new), distance0).
                    // For distances 4, 1, 2: after 4, d0=4 and d1=MAX; after 1, d0=1 and d1=4;
                    // after 2, d1=2.
                    float min = distance1 < newDistance ? distance1 : newDistance;
                    distance1 = min > distance0 ? min : distance0;
                    // Strict < keeps the earlier corner in scan order on a tie, and that decides
                    // which hash is returned.
                    if (newDistance < distance0) {
                        distance0 = newDistance;
                        closestHash = hash[c];
                    }
                }
            }
        }

        // Scales the hash by 2^-31 into [-1, 1); a hash of 1073741824 gives 0.5.
        out.cellValue = closestHash * (1.0f / 2147483648.0f); // = 4.656613E-10F
        // distance0 never exceeds distance1, so when distance1 is above zero the result lies in
        // [-1, 0]. Distances 0.25 and 1.0 give -0.75.
        out.ratio = distance0 / distance1 - 1.0f;
    }

    private static void cells(Last out, int seed, float cellularJitter, int xr, int yr, int zr) {
        // Hash and jitter offset of each of the 27 corners around the rounded cell
        float[] vecs = VECS;
        // Each primed value starts at the lowest corner and grows by one step per index. Wrapping
        // int overflow gives the same result as multiplying each corner coordinate directly.
        int xPrimed = (xr - 1) * 501125321;
        int yPrimedBase = (yr - 1) * 1136930381;
        int zPrimedBase = (zr - 1) * 1720413743;
        int c = 0;
        for (int xi = 0; xi < 3; xi++) {
            int yPrimed = yPrimedBase;
            for (int yi = 0; yi < 3; yi++) {
                int zPrimed = zPrimedBase;
                for (int zi = 0; zi < 3; zi++) {
                    // The hash mixes the seed with all three primed coordinates and then
                    // multiplies. The stored hash is what search turns into the cell value.
                    int hash = (seed ^ xPrimed ^ yPrimed ^ zPrimed) * 668265261;
                    // 1020 keeps bits 2 to 9, so idx is a multiple of 4 from 0 to 1020, and idx|1
                    // and idx|2 stay within the table.
                    int idx = hash & 1020; // << 2, one of 256 vectors
                    out.hash[c] = hash;
                    out.jx[c] = vecs[idx] * cellularJitter;
                    out.jy[c] = vecs[idx | 1] * cellularJitter;
                    out.jz[c] = vecs[idx | 2] * cellularJitter;
                    c++;
                    zPrimed += 1720413743;
                }
                yPrimed += 1136930381;
            }
            xPrimed += 501125321;
        }
        // The key is stored only after all 27 entries are written.
        out.cells = true;
        out.cellX = xr;
        out.cellY = yr;
        out.cellZ = zr;
        out.cellSeed = seed;
        out.cellJitterBits = Float.floatToRawIntBits(cellularJitter);
    }

}
