// Stand-in for Minecraft's CommandSourceStack: who runs a command, in which level, with which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final CommandSource source;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource source, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this.source = source;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Sends the message to the source; broadcasting to other operators is not modelled. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        source.sendSystemMessage(message.get());
    }

    /**
     * The message is sent as given; Minecraft colours it red and skips sources that ignore
     * failures.
     */
    public void sendFailure(Component message) {
        source.sendSystemMessage(message);
    }
}
