// Stand-in for Fabric API's ServerLevelEvents: only a server level's load.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {
    private ServerLevelEvents() {
    }

    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (server, level) -> {
                for (Load l : listeners) l.onLevelLoad(server, level);
            });

    @FunctionalInterface
    public interface Load {
        void onLevelLoad(MinecraftServer server, ServerLevel level);
    }
}
