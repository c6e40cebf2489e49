// Stand-in for SecureJarHandler's SecureJar (Forge's jar handling): only the module name.
package cpw.mods.jarhandling;

public interface SecureJar {
    /** The jar's module name. */
    String name();
}
