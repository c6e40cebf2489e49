package dev.milemex.generatoraccelerator2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One logger per subsystem ("Compat", "Verify", "Surface", ...), named "GA2/&lt;category&gt;".
 * Used from mixin plugins during mixin bootstrap, so it depends on slf4j alone.
 */
public final class Ga2Log {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private Ga2Log() {
    }

    /** The logger of one subsystem; the same instance for the same category. */
    public static Logger get(String category) {
        // computeIfAbsent on the concurrent map yields one logger per category, even when mixin
        // plugins ask for it from several threads at once.
        return LOGGERS.computeIfAbsent(category, c -> LoggerFactory.getLogger("GA2/" + c));
    }
}
