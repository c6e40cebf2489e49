// Stand-in for Minecraft's PlayerChunkSender: only the members this project calls.
package net.minecraft.server.network;

public class PlayerChunkSender {
}
