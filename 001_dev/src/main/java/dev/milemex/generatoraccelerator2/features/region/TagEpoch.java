package dev.milemex.generatoraccelerator2.features.region;

/**
 * A global tag epoch counter. Tables that depend on tags carry the epoch
 * they were built at and rebuild on mismatch.
 */
public final class TagEpoch {
    private TagEpoch() {}

    private static volatile int epoch = 1;

    public static int current() {
        return epoch;
    }

    public static void bump() {
        // Not atomic: two concurrent bumps may give a single increment, but any bump still changes
        // the value readers compare against.
        epoch++;
    }
}
