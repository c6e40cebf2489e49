// Stand-in for Minecraft's PriorityConsecutiveExecutor: only named as a type by this project.
package net.minecraft.util.thread;

public class PriorityConsecutiveExecutor {
}
