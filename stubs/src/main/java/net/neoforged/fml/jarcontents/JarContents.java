// Stand-in for NeoForge FML's JarContents: the entries of a mod jar.
package net.neoforged.fml.jarcontents;

public interface JarContents {
    /** Whether the jar holds an entry at this path, e.g. {@code a/b/C.class}. */
    boolean containsFile(String relativePath);
}
