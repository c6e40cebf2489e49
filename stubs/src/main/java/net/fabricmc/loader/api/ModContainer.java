// Stand-in for Fabric Loader's ModContainer: a loaded mod, its metadata and its files.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The path of a file in the mod, e.g. {@code a/b/C.class}, if the mod holds it. */
    Optional<Path> findPath(String file);
}
