// Stand-in for Minecraft's ProcessorHandle (the older mailbox type): only named as a type by this project.
package net.minecraft.util.thread;

public interface ProcessorHandle<T> {
}
