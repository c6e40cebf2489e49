package dev.milemex.generatoraccelerator2.light;

/**
 * Whether light work is queued.
 */
public interface Ga2LightTasks {

    /**
     * True while light work waits in the queue.
     */
    boolean ga2$hasTasks();

}
