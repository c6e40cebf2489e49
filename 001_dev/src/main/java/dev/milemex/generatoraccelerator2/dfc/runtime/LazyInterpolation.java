package dev.milemex.generatoraccelerator2.dfc.runtime;

/**
 * Switch for lazy interpolation; on unless the system property is set to "false".
 */
public final class LazyInterpolation {

    private LazyInterpolation() {
    }

    /**
     * Mutable so it can be toggled at runtime; any value other than "false" keeps it on.
     */
    public static boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.lazyInterpolation"));
}
