// Stand-in for Minecraft's ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
