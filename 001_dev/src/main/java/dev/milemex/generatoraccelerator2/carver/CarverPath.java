/*
 * Holds the tunnels and rooms one carver start produced, plus a horizontal box that is the union
 * of their boxes. This lets a chunk be rejected with a single test of its midpoint before any
 * operation is replayed. Ops widen their own boxes as they are built: a tunnel with each recorded
 * step and each branch, a room once on construction. The of method then merges the ops' boxes into
 * the path's box. Tunnel steps sit in parallel arrays that grow by doubling and are trimmed by
 * freeze.
 */
package dev.milemex.generatoraccelerator2.carver;

import java.util.Arrays;
import java.util.List;

/**
 * The operations one carver start applies to chunks, recorded once and replayed against
 * every chunk the start reaches. The horizontal bounds let chunks out of reach be skipped.
 */
public final class CarverPath {
    /**
     * Shared empty path. Its NaN bounds are never compared, because misses sees zero ops first.
     */
    public static final CarverPath NONE = new CarverPath(new Op[0], Double.NaN, Double.NaN, Double.NaN, Double.NaN);

    final Op[] ops;
    final double minX;
    final double maxX;
    final double minZ;
    final double maxZ;

    CarverPath(Op[] ops, double minX, double maxX, double minZ, double maxZ) {
        this.ops = ops;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    public boolean isEmpty() {
        return ops.length == 0;
    }

    boolean misses(double midX, double midZ) {
        // With NaN bounds every comparison is false, so without the length check an empty path
        // would never miss.
        return ops.length == 0 || midX < minX || midX > maxX || midZ < minZ || midZ > maxZ;
    }

    sealed abstract static class Op permits Tunnel, Room {
        /**
         * Starts as an inverted box, so an op that never includes a point misses every midpoint.
         */
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        void include(double x, double z, double hr) {
            // Pad by a chunk, the horizontal diameter and a block of margin.
            double reach = 16.0 + hr * 2.0 + 1.0;
            this.minX = Math.min(minX, x - reach);
            this.maxX = Math.max(maxX, x + reach);
            this.minZ = Math.min(minZ, z - reach);
            this.maxZ = Math.max(maxZ, z + reach);
        }

        void include(Op other) {
            minX = Math.min(minX, other.minX);
            maxX = Math.max(maxX, other.maxX);
            minZ = Math.min(minZ, other.minZ);
            maxZ = Math.max(maxZ, other.maxZ);
        }

        boolean misses(double midX, double midZ) {
            return midX < minX || midX > maxX || midZ < minZ || midZ > maxZ;
        }
    }

    /**
     * A tunnel as a growable list of steps (index, centre and radii), with up to two
     * branch tunnels.
     */
    static final class Tunnel extends Op {
        final int end;
        final float thickness;
        final Skip skip;
        double[] x = new double[16];
        double[] y = new double[16];
        double[] z = new double[16];
        double[] hr = new double[16];
        double[] vr = new double[16];
        int[] j = new int[16];
        /**
         * Number of recorded steps; array entries from index n onward are unused capacity.
         */
        int n;
        Tunnel branchA;
        Tunnel branchB;

        Tunnel(int end, float thickness, Skip skip) {
            this.end = end;
            this.thickness = thickness;
            this.skip = skip;
        }

        void step(int j, double x, double y, double z, double hr, double vr) {
            // All six arrays grow together so they stay indexed by the same step: 16 becomes 32,
            // then 64.
            if (n == this.x.length) {
                int cap = n * 2;
                this.x = Arrays.copyOf(this.x, cap);
                this.y = Arrays.copyOf(this.y, cap);
                this.z = Arrays.copyOf(this.z, cap);
                this.hr = Arrays.copyOf(this.hr, cap);
                this.vr = Arrays.copyOf(this.vr, cap);
                this.j = Arrays.copyOf(this.j, cap);
            }
            this.j[n] = j;
            this.x[n] = x;
            this.y[n] = y;
            this.z[n] = z;
            this.hr[n] = hr;
            this.vr[n] = vr;
            n++;
            // Widens the tunnel's box at every step, so its bounds cover all steps recorded so
            // far.
            include(x, z, hr);
        }

        /** Records the two branches and widens the bounds to cover them. */
        void branch(Tunnel a, Tunnel b) {
            branchA = a;
            branchB = b;
            // Copies each branch's bounds as they are now, so a branch needs all its steps and
            // sub-branches before this call; any later growth is not covered.
            include(a);
            include(b);
        }

        void freeze() {
            // Afterwards each array's length equals n; nothing is copied when it already does.
            if (x.length != n) {
                x = Arrays.copyOf(x, n);
                y = Arrays.copyOf(y, n);
                z = Arrays.copyOf(z, n);
                hr = Arrays.copyOf(hr, n);
                vr = Arrays.copyOf(vr, n);
                j = Arrays.copyOf(j, n);
            }
        }
    }

    /** A single ellipsoid with its centre and radii. */
    static final class Room extends Op {
        final double x;
        final double y;
        final double z;
        final double hr;
        final double vr;
        final Skip skip;

        Room(double x, double y, double z, double hr, double vr, Skip skip) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.hr = hr;
            this.vr = vr;
            this.skip = skip;
            include(x, z, hr);
        }
    }

    /** Skip-test parameters: a floor for caves, or per-height widths for canyons. */
    static final class Skip {
        /**
         * The constructors set canyon to match which of floor or widths is used; the other field
         * is 0.0 or null.
         */
        final boolean canyon;
        final double floor;
        final float[] widths;

        Skip(double floor) {
            this.canyon = false;
            this.floor = floor;
            this.widths = null;
        }

        Skip(float[] widths) {
            this.canyon = true;
            this.floor = 0.0;
            this.widths = widths;
        }
    }

    static CarverPath of(List<Op> ops) {
        if (ops.isEmpty()) {
            // An empty list gets NaN bounds, like NONE, and misses every midpoint through the
            // length check.
            return new CarverPath(new Op[0], Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // If every op is still an inverted box, the path keeps infinite inverted bounds and misses
        // every midpoint.
        for (Op op : ops) {
            minX = Math.min(minX, op.minX);
            maxX = Math.max(maxX, op.maxX);
            minZ = Math.min(minZ, op.minZ);
            maxZ = Math.max(maxZ, op.maxZ);
        }
        return new CarverPath(ops.toArray(Op[]::new), minX, maxX, minZ, maxZ);
    }
}
