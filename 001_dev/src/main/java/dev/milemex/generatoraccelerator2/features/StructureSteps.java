package dev.milemex.generatoraccelerator2.features;

// Holds a cached value shared across threads, dropped by clear().
public final class StructureSteps {
    /**
     * Readers must copy the field to a local before use, since clear() can set it to null between
     * two reads.
     */
    public static volatile Object[] cached;

    private StructureSteps() {}

    public static void clear() {
        cached = null;
    }
}
