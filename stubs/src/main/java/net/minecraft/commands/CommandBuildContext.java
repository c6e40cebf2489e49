// Stand-in for Minecraft's CommandBuildContext: the registries commands are built against; this project reads nothing from it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
