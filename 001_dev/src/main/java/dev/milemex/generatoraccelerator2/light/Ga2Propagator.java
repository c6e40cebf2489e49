package dev.milemex.generatoraccelerator2.light;

/**
 * The light engine's increase propagation, callable from outside the engine.
 */
public interface Ga2Propagator {

    /**
     * packedNeighborState carries the neighbour data as the engine packs it.
     */
    void ga2$propagateIncrease(long packed, long packedNeighborState, int amount);

}
