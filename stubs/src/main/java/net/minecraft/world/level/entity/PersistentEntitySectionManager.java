// Stand-in for Minecraft's PersistentEntitySectionManager: only the members this project calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A level's entities, added a chunk's worth at a time as entity chunks finish loading. */
public class PersistentEntitySectionManager<T> {
    /** Loaded chunks' entities, waiting to be added on the main thread. */
    private final Queue<List<T>> loadingInbox = new ConcurrentLinkedQueue<>();
    private final List<T> entities = new ArrayList<>();

    public void tick() { processPendingLoads(); }

    private void processPendingLoads() {
        List<T> chunkEntities;
        while ((chunkEntities = loadingInbox.poll()) != null) entities.addAll(chunkEntities);
    }
}
