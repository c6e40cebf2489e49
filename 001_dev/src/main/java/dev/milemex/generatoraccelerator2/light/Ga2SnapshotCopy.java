package dev.milemex.generatoraccelerator2.light;

/**
 * Marker interface.
 */
public interface Ga2SnapshotCopy {
}
