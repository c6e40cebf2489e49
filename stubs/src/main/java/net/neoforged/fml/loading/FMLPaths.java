// Stand-in for NeoForge FML's FMLPaths: the game and config directories, as the run names them.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The run names the game directory with the system property {@code ga2.gameDir} (default: the working directory). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("ga2.gameDir", "")).toAbsolutePath().resolve(relative);
    }
}
