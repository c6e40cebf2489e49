// Stand-in for Minecraft's DebugEntrySystemSpecs: the F3 entry with the system's specs (a mixin target here).
package net.minecraft.client.gui.components.debug;

public class DebugEntrySystemSpecs {
}
