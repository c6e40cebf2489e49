// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this project calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
