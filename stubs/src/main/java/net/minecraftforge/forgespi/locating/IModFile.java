// Stand-in for Forge SPI's IModFile: a mod's jar.
package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;

public interface IModFile {
    SecureJar getSecureJar();
}
