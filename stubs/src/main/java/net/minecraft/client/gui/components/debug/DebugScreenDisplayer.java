// Stand-in for Minecraft's DebugScreenDisplayer: the F3 screen's lines, in named groups.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public interface DebugScreenDisplayer {
    void addToGroup(Identifier group, String line);
}
