// Stand-in for Minecraft's CrudeIncrementalIntIdentityHashBiMap: numbers values by identity, in order of adding.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.IdMap;

public class CrudeIncrementalIntIdentityHashBiMap<K> implements IdMap<K> {
    private final Map<K, Integer> ids = new IdentityHashMap<>();
    private final List<K> byId = new ArrayList<>();

    /** Adds {@code value} under the next id and returns that id. */
    public int add(K value) {
        int id = byId.size();
        byId.add(value);
        ids.put(value, id);
        return id;
    }

    public void clear() {
        ids.clear();
        byId.clear();
    }

    @Override
    public int getId(K value) { return ids.getOrDefault(value, DEFAULT); }

    @Override
    public K byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Override
    public int size() { return byId.size(); }

    @Override
    public Iterator<K> iterator() { return byId.iterator(); }
}
