/*
 * Declares only a get/set pair for a cached byte; nothing here computes or reads it.
 */
package dev.milemex.generatoraccelerator2.state;

/** Per-shape cached "full" flag. */
public final class ShapeFlags {
    private ShapeFlags() {}

    public interface Holder { byte ga2$full(); void ga2$setFull(byte v); }
}
