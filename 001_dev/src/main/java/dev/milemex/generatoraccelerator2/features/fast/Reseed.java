package dev.milemex.generatoraccelerator2.features.fast;

/**
 * A random source that can be reseeded in place.
 */
public interface Reseed {
    /**
     * Replaces the state without allocating a new source.
     */
    void ga2$reseed(long blended, long rawSeed);
}
