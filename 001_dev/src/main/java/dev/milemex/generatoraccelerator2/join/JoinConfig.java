package dev.milemex.generatoraccelerator2.join;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * Settings for how much of the area around a joining player has to be generated before the player enters.
 */
public final class JoinConfig {

    public static final ConfigSpec SPEC;

    /**
     * Radius of the chunk area around the spawn that must be complete before the player enters. Capped at
     * vanilla's radius at use.
     */
    public static final ConfigSpec.IntValue SPAWN_AREA_RADIUS;

    /**
     * Apply the reduced radius to players joining a dedicated server too. Off, dedicated servers wait as
     * vanilla does.
     */
    public static final ConfigSpec.BooleanValue DEDICATED_SERVERS;

    /**
     * Start generating around the first spawn candidate the search looks at, instead of after the search
     * has finished.
     */
    public static final ConfigSpec.BooleanValue PREFETCH_SPAWN_AREA;

    static {
        var b = new ConfigSpec.Builder();
        // Every key below sits under "join" until the pop, so the pop must come before build.
        b.push("join");
        SPAWN_AREA_RADIUS = b
            .comment(
                "Chunks around where you appear that must be finished before you enter the world, as a radius: 1 = 3x3,",
                "2 = 5x5, 3 = 7x7 (what vanilla waits for), 0 = only your own chunk. Never more than vanilla waits for. The other chunks",
                "keep loading after you enter, under vanilla's spawn ticket and then your own view."
            )
            .defineInRange("spawnAreaRadius", 1, 0, 3);
        DEDICATED_SERVERS = b
            .comment(
                "Apply spawnAreaRadius to players joining a dedicated server too. They then enter while the chunks",
                "around them still generate."
            )
            .define("dedicatedServers", false);
        PREFETCH_SPAWN_AREA = b
            .comment(
                "While a new world looks for its spawn point (one chunk at a time, each generated completely first), start",
                "generating the area around the first candidate right away instead of after the search."
            )
            .define("prefetchSpawnArea", true);
        b.pop();
        SPEC = b.build();
    }

    private JoinConfig() {
    }

    private static boolean get(ConfigSpec.BooleanValue v, boolean def) {
        try {
            // Before the config is loaded, and if reading it throws, the caller gets the given
            // default, so early callers never fail.
            return SPEC.isLoaded() ? v.get() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static boolean dedicatedServers() {
        return get(DEDICATED_SERVERS, false);
    }

    public static boolean prefetchSpawnArea() {
        return get(PREFETCH_SPAWN_AREA, true);
    }

    public static int spawnAreaRadius() {
        try {
            // Same fallback as get: radius 1 (a 3x3 area) while the config is unloaded or
            // unreadable.
            return SPEC.isLoaded() ? SPAWN_AREA_RADIUS.get() : 1;
        } catch (RuntimeException ex) {
            return 1;
        }
    }
}
