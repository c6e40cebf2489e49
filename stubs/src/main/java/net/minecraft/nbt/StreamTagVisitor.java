// Stand-in for Minecraft's StreamTagVisitor: something that is shown a root tag.
package net.minecraft.nbt;

/**
 * Gets the whole root here; Minecraft's visitor is fed entry by entry.
 */
public interface StreamTagVisitor {
    /** Takes in the root tag being scanned. */
    void visitRoot(Tag root);
}
