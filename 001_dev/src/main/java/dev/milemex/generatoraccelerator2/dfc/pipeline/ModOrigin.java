package dev.milemex.generatoraccelerator2.dfc.pipeline;

import dev.milemex.generatoraccelerator2.platform.Platform;

/**
 * Best-effort mapping from a density-function class to the mod that provides it, for coverage
 * reports. {@code net.minecraft.*} classes → {@code "minecraft"}; otherwise the id from
 * {@link Platform#modIdOf(Class)}, else the named module's name, else {@code "unknown"}.
 */
public final class ModOrigin {

    private ModOrigin() {}

    public static String modIdOf(Class<?> type) {
        // The prefix check runs first, so vanilla classes never go through platform lookup.
        if (type.getName().startsWith("net.minecraft.")) {
            return "minecraft";
        }
        try {
            String id = Platform.modIdOf(type);
            if (id != null) {
                return id;
            }
        } catch (Throwable e) { // never let mod-id resolution break a compile
            // fall through
        }
        Module module = type.getModule();
        String moduleName = (module != null && module.isNamed()) ? module.getName() : null;
        // Unnamed modules (the classpath) give "unknown", and named ones get a "module:" prefix to
        // tell them apart from mod ids.
        return moduleName != null ? "module:" + moduleName : "unknown";
    }
}
