package dev.milemex.generatoraccelerator2.dfc.runtime;

/**
 * Methods added to RandomState by GA2's mixin.
 */
public interface Ga2RandomState {
    /**
     * Programs stored on this RandomState by the mixin.
     */
    ProgramSet ga2$programs();
}
