package dev.milemex.generatoraccelerator2.compat.lootr;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

/**
 * Holds all Lootr entries across every server level, indexed by dimension and by the chunk that
 * contains them.
 *
 * Entries follow the chunk state: a chunk that is waiting keeps its entries indexed, but they stay
 * out of the visible set until its state changes.
 */
public final class LootrEntries extends AbstractSet<Object> {

    /**
     * The one shared set, serving every dimension.
     */
    public static final LootrEntries ENTRIES = new LootrEntries();

    /**
     * Common (Object)Object shape for both accessors, so invokeExact can call them without knowing
     * the entry type at compile time.
     */
    private static final MethodType GETTER = MethodType.methodType(Object.class, Object.class);

    /**
     * Lootr's static {@code LOADED_CHUNKS} map, read by reflection, or null when the Lootr version
     * does not declare it.
     */
    @Nullable
    private static final Map<?, ?> LOADED_CHUNKS = loadedChunks();

    /** Per dimension, the chunks holding entries, keyed by packed chunk position. */
    private final Reference2ObjectOpenHashMap<ResourceKey<Level>, Long2ObjectOpenHashMap<Chunk>> chunks =
            new Reference2ObjectOpenHashMap<>();
    /**
     * Entries currently visible, in insertion order; size and iteration read only this set.
     */
    private final ObjectLinkedOpenHashSet<Object> shown = new ObjectLinkedOpenHashSet<>();
    /**
     * Chunks not waiting whose entries are in shown; hideUnloaded checks only these.
     */
    private final ReferenceOpenHashSet<Chunk> shownChunks = new ReferenceOpenHashSet<>();
    private Class<?> entryType;
    private MethodHandle dimension;
    private MethodHandle position;

    private LootrEntries() {}

    private static final class Chunk {

        final ResourceKey<Level> dimension;
        final long pos;
        final ObjectArrayList<Object> entries = new ObjectArrayList<>(2);
        /**
         * True while the chunk's entries are indexed but kept out of shown.
         */
        boolean waiting;

        Chunk(ResourceKey<Level> dimension, long pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    @Override
    public synchronized boolean add(Object entry) {
        Chunk chunk = chunkOf(entry, true);
        // Duplicates are rejected per chunk, so an entry appears at most once in entries and in
        // shown.
        if (chunk.entries.contains(entry)) return false;

        chunk.entries.add(entry);
        // An entry added to a waiting chunk stays hidden until statusChanged marks the chunk full.
        if (!chunk.waiting) shown.add(entry);
        return true;
    }

    @Override
    public synchronized boolean addAll(Collection<?> entries) {
        boolean changed = false;
        for (Object entry : entries) changed |= add(entry);
        return changed;
    }

    @Override
    public synchronized boolean remove(Object o) {
        Chunk chunk = chunkOf(o, false);
        // A foreign object, an unknown dimension or chunk, or an absent entry all report false
        // without changing anything.
        if (chunk == null || !chunk.entries.remove(o)) return false;

        if (!chunk.waiting) shown.remove(o);
        // A chunk holding nothing is dropped from the index.
        if (chunk.entries.isEmpty()) forget(chunk);
        return true;
    }

    @Override
    public synchronized boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object o : c) changed |= remove(o);
        return changed;
    }

    @Override
    public synchronized boolean contains(Object o) {
        Chunk chunk = chunkOf(o, false);
        return chunk != null && chunk.entries.contains(o);
    }

    @Override
    public synchronized int size() {
        // Counts only visible entries; entries in waiting chunks are excluded even though contains
        // reports them.
        return shown.size();
    }

    @Override
    public synchronized void clear() {
        // The resolved entry type and accessors are kept, so later adds skip reflection.
        chunks.clear();
        shown.clear();
        shownChunks.clear();
    }

    @Override
    public Iterator<Object> iterator() {
        // Removal is routed through remove() so it cannot leave the index out of step
        // (e.g. removeIf iterates and removes in one pass). Copying keeps it off the mutable set.
        Object[] snapshot;
        synchronized (this) {
            // The copy is taken under the lock; iteration itself then runs without holding it.
            snapshot = shown.toArray();
        }

        return new Iterator<Object>() {

            private int next;

            @Override
            public boolean hasNext() {
                return next < snapshot.length;
            }

            @Override
            public Object next() {
                if (next >= snapshot.length) throw new NoSuchElementException();
                return snapshot[next++];
            }

            @Override
            public void remove() {
                // Removing again at the same position calls remove on an entry already gone, which
                // just returns false.
                if (next == 0) throw new IllegalStateException();
                LootrEntries.this.remove(snapshot[next - 1]);
            }
        };
    }

    /**
     * Hides the entries of every shown chunk that its level no longer holds.
     */
    public synchronized void hideUnloaded() {
        MinecraftServer server = GeneratorAccelerator.server();
        if (server == null || shownChunks.isEmpty()) return;

        // The level lookup is reused while the dimension stays the same.
        ResourceKey<Level> levelKey = null;
        ServerLevel level = null;
        ObjectIterator<Chunk> it = shownChunks.iterator();
        while (it.hasNext()) {
            Chunk chunk = it.next();
            // Reference comparison suffices as a cheap cache check; a mismatch only costs another
            // lookup.
            if (chunk.dimension != levelKey) {
                levelKey = chunk.dimension;
                level = server.getLevel(levelKey);
            }
            // A missing level leaves the chunk shown; only a level that reports the chunk absent
            // triggers hiding.
            if (level == null || level.getChunkSource()
                    .hasChunk(ChunkPos.getX(chunk.pos), ChunkPos.getZ(chunk.pos))) continue;

            it.remove(); // our own iterator: the structural change is allowed
            hide(chunk);
        }
    }

    /**
     * A chunk changed its processing state. When it becomes full, the entries waiting in it enter
     * the set; when it stops being full, they are hidden.
     */
    public synchronized void statusChanged(ResourceKey<Level> dimension, long pos, boolean full) {
        Long2ObjectOpenHashMap<Chunk> map = chunks.get(dimension);
        Chunk chunk = map == null ? null : map.get(pos);
        // Nothing happens for an unknown chunk or when the state already matches, e.g. full on a
        // chunk not waiting.
        if (chunk == null || chunk.waiting != full) return;

        if (full) {
            chunk.waiting = false;
            shownChunks.add(chunk);
            // Entries already in shown are ignored by the set, so repeating this is harmless.
            shown.addAll(chunk.entries);
        } else {
            shownChunks.remove(chunk);
            hide(chunk);
        }
    }

    /**
     * Drops the entries of an unloaded chunk and removes the chunk from Lootr's loaded chunks.
     */
    public static void unloaded(ResourceKey<Level> dimension, ChunkPos pos) {
        // The index is updated before Lootr's map, under the index's own lock.
        ENTRIES.drop(dimension, pos.toLong());
        Map<?, ?> loaded = LOADED_CHUNKS;
        if (loaded != null) {
            // Locked on Lootr's map itself while removing the chunk position from the dimension's
            // set.
            synchronized (loaded) {
                if (loaded.get(dimension) instanceof Set<?> set) set.remove(pos);
            }
        }
    }

    private synchronized void drop(ResourceKey<Level> dimension, long pos) {
        Long2ObjectOpenHashMap<Chunk> map = chunks.get(dimension);
        // The chunk leaves the index outright, unlike hide, which keeps it for a later return to
        // full.
        Chunk chunk = map == null ? null : map.remove(pos);
        if (chunk == null) return;

        // The chunk is gone: its shown entries leave the set.
        if (!chunk.waiting) {
            shownChunks.remove(chunk);
            for (Object entry : chunk.entries) shown.remove(entry);
        }
    }

    /**
     * Callers remove the chunk from shownChunks themselves; hide only flips the flag and clears
     * shown.
     */
    private void hide(Chunk chunk) {
        chunk.waiting = true;
        for (Object entry : chunk.entries) shown.remove(entry);
    }

    private void forget(Chunk chunk) {
        Long2ObjectOpenHashMap<Chunk> map = chunks.get(chunk.dimension);
        if (map != null) map.remove(chunk.pos);
        shownChunks.remove(chunk);
    }

    @Nullable
    private Chunk chunkOf(Object entry, boolean create) {
        // The entry type is taken from the first added object; every later entry must be an
        // instance of it.
        if (entryType == null) {
            if (!create) return null; // Nothing was ever added, so nothing can match.
            resolve(entry.getClass());
        }
        // Only adding a foreign object throws; lookups of one just miss.
        if (!entryType.isInstance(entry)) {
            if (create) throw new IllegalArgumentException("not a Lootr entry: " + entry);
            return null;
        }

        ResourceKey<Level> key;
        BlockPos at;
        try {
            // invokeExact needs the exact (Object)Object call shape, hence the cast through
            // Object.
            key = (ResourceKey<Level>) (Object) dimension.invokeExact(entry);
            at = (BlockPos) (Object) position.invokeExact(entry);
        } catch (Throwable t) {
            throw Reflect.unchecked(t);
        }
        // Block x and z are shifted to section (chunk) coordinates, e.g. x = 37 gives chunk 2,
        // then packed into one long.
        long pos = ChunkPos.asLong(SectionPos.blockToSectionCoord(at.getX()),
                SectionPos.blockToSectionCoord(at.getZ()));

        Long2ObjectOpenHashMap<Chunk> map = chunks.get(key);
        if (map == null) {
            // A lookup never creates the per-dimension map, so contains and remove leave the index
            // untouched.
            if (!create) return null;
            map = new Long2ObjectOpenHashMap<>();
            chunks.put(key, map);
        }
        Chunk chunk = map.get(pos);
        if (chunk == null && create) {
            chunk = new Chunk(key, pos);
            map.put(pos, chunk);
            // A new chunk starts out shown.
            shownChunks.add(chunk);
        }
        return chunk;
    }

    private void resolve(Class<?> type) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            // Both accessors are adapted to the GETTER type before entryType is set, so a failure
            // leaves entryType null and the next add retries.
            dimension = lookup.findVirtual(type, "getDimension", MethodType.methodType(ResourceKey.class))
                    .asType(GETTER);
            position = lookup.findVirtual(type, "getPosition", MethodType.methodType(BlockPos.class))
                    .asType(GETTER);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Lootr entry " + type.getName() + " has no dimension or position", e);
        }
        entryType = type;
    }

    @Nullable
    private static Map<?, ?> loadedChunks() {
        // The first holder class that loads decides the result; later holders are tried only when
        // a class is missing.
        for (String holder : LootrMixins.loadedChunksHolders()) {
            Class<?> type = Reflect.type(holder);
            if (type == null) continue;
            try {
                Field f = type.getField("LOADED_CHUNKS");
                // A non-static field or a value that is not a Map yields null, not an exception.
                return Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Map<?, ?> m ? m : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }
        return null;
    }
}
