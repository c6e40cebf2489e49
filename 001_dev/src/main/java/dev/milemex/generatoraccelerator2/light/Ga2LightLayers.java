package dev.milemex.generatoraccelerator2.light;

/**
 * Entry point for updating the light layers at once, see {@link LightLayers}.
 */
public interface Ga2LightLayers {

    /**
     * Starts updating both light layers together.
     */
    void ga2$beginLayers();

}
