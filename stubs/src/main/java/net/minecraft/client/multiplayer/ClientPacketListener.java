// Stand-in for Minecraft's ClientPacketListener: the client's handler of game packets (a mixin target here).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
