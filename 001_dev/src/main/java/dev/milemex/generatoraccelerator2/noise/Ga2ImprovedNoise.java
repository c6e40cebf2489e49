package dev.milemex.generatoraccelerator2.noise;

/** Added to Minecraft's ImprovedNoise by {@code mixin/ImprovedNoiseMixin}. */
public interface Ga2ImprovedNoise {

    /** The expanded permutation table built by {@link FusedNoise#expand}. */
    int[] ga2$perm();

    /** The live permutation bytes of the noise. */
    byte[] ga2$p();
}
