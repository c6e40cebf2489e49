// Stand-in for Forge SPI's IModInfo: a mod's id and version.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** The version; the real one is a Maven ArtifactVersion, whose text is all this project reads. */
    String getVersion();
}
