// Stand-in for Minecraft's IdMapper: numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();

    public void add(T value) {
        tToId.put(value, idToT.size());
        idToT.add(value);
    }

    @Override
    public int getId(T value) { return tToId.getOrDefault(value, DEFAULT); }

    @Override
    public T byId(int id) { return id >= 0 && id < idToT.size() ? idToT.get(id) : null; }

    /**
     * Counts every add, so a value added twice counts twice; Minecraft's IdMapper counts distinct
     * values.
     */
    @Override
    public int size() { return idToT.size(); }

    @Override
    public Iterator<T> iterator() { return idToT.iterator(); }
}
