// Stand-in for NeoForge SPI's IModInfo: a mod's id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The version; the real one is a Maven ArtifactVersion, whose text is all this project reads. */
    String getVersion();
}
