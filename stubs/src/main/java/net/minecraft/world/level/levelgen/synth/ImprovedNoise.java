// Stand-in for Minecraft's ImprovedNoise: 3D gradient noise over a shuffled permutation table.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class ImprovedNoise {
    private final byte[] p = new byte[256];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(RandomSource random) {
        this.xo = random.nextDouble() * 256.0;
        this.yo = random.nextDouble() * 256.0;
        this.zo = random.nextDouble() * 256.0;
        for (int i = 0; i < 256; i++) {
            p[i] = (byte) i;
        }
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            byte b = p[i];
            p[i] = p[i + j];
            p[i + j] = b;
        }
    }

    public double noise(double x, double y, double z) {
        double px = x + xo;
        double py = y + yo;
        double pz = z + zo;
        int ix = (int) Math.floor(px);
        int iy = (int) Math.floor(py);
        int iz = (int) Math.floor(pz);
        double dy = py - iy;
        return sample(ix, iy, iz, px - ix, dy, pz - iz, dy);
    }

    /** Noise whose y offset within the cell is snapped down to a multiple of yScale (at most yMax) first. */
    public double noise(double x, double y, double z, double yScale, double yMax) {
        double px = x + xo;
        double py = y + yo;
        double pz = z + zo;
        int ix = (int) Math.floor(px);
        int iy = (int) Math.floor(py);
        int iz = (int) Math.floor(pz);
        double dy = py - iy;
        double snap = 0.0;
        if (yScale != 0.0) {
            double limit = yMax >= 0.0 && yMax < dy ? yMax : dy;
            snap = Math.floor(limit / yScale + (double) 1.0E-7F) * yScale;
        }
        return sample(ix, iy, iz, px - ix, dy - snap, pz - iz, dy);
    }

    private int p(int i) {
        return p[i & 0xFF] & 0xFF;
    }

    /** The dot product of the offsets with one of SimplexNoise's 16 gradient directions. */
    private static double grad(int hash, double x, double y, double z) {
        int[] g = SimplexNoise.GRADIENT[hash & 15];
        return g[0] * x + g[1] * y + g[2] * z;
    }

    private static double smoothstep(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private double sample(int x, int y, int z, double dx, double dy, double dz, double fadeY) {
        int a = p(x);
        int b = p(x + 1);
        int aa = p(a + y);
        int ab = p(a + y + 1);
        int ba = p(b + y);
        int bb = p(b + y + 1);
        double u = smoothstep(dx);
        double v = smoothstep(fadeY);
        double w = smoothstep(dz);
        return lerp(w,
                lerp(v, lerp(u, grad(p(aa + z), dx, dy, dz), grad(p(ba + z), dx - 1, dy, dz)),
                        lerp(u, grad(p(ab + z), dx, dy - 1, dz), grad(p(bb + z), dx - 1, dy - 1, dz))),
                lerp(v, lerp(u, grad(p(aa + z + 1), dx, dy, dz - 1), grad(p(ba + z + 1), dx - 1, dy, dz - 1)),
                        lerp(u, grad(p(ab + z + 1), dx, dy - 1, dz - 1), grad(p(bb + z + 1), dx - 1, dy - 1, dz - 1))));
    }
}
