package dev.milemex.generatoraccelerator2.state;

/** Switch for the BlockState caches (runtime -Dgeneratoraccelerator2.stateFast=false). */
public final class StateFast {
    private StateFast() {}

    /**
     * Read once at class load; DirectSets also checks it when it picks its mode.
     */
    public static final boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.stateFast"));
}
