// Stand-in for Minecraft's PrepareSpawnTask: only the members this project calls.
package net.minecraft.server.network.config;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** The joining player's spawn: found, then the chunks around it loaded. */
public class PrepareSpawnTask {

    /** Waits for the spawn position, then for the chunks around it. */
    final class Preparing {
        private final ServerLevel spawnLevel;
        private final CompletableFuture<Vec3> spawnPosition;
        private final CompletableFuture<?> chunkLoadFuture;

        Preparing(ServerLevel spawnLevel, CompletableFuture<Vec3> spawnPosition, CompletableFuture<?> chunkLoadFuture) {
            this.spawnLevel = spawnLevel;
            this.spawnPosition = spawnPosition;
            this.chunkLoadFuture = chunkLoadFuture;
        }

        /** Whether the player may spawn: the position is known and the chunks around it are loaded. */
        public boolean tick() {
            if (!this.spawnPosition.isDone()) return false;
            Vec3 spawnPosition = this.spawnPosition.join();
            return spawnPosition != null && this.chunkLoadFuture.isDone();
        }
    }
}
