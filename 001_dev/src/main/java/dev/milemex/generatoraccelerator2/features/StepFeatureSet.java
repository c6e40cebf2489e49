/*
 * Keeps every element in an IntOpenHashSet field and routes the IntArraySet methods written here
 * to it, so code that expects an IntArraySet gets hashed membership tests. None of these methods
 * fill the array inherited from IntArraySet. Iteration, forEach and the array conversions follow
 * the hash set's order, not insertion order.
 */
package dev.milemex.generatoraccelerator2.features;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSpliterator;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * An {@link IntArraySet} whose elements live in a hash set, so lookups do not
 * scan an array; {@link #clone()} returns a plain {@link IntArraySet} copy.
 */
public final class StepFeatureSet extends IntArraySet {
    private final IntOpenHashSet set = new IntOpenHashSet();

    public boolean add(int k) {
        return set.add(k);
    }

    public boolean contains(int k) {
        return set.contains(k);
    }

    public boolean remove(int k) {
        return set.remove(k);
    }

    public int size() {
        return set.size();
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public void clear() {
        set.clear();
    }

    @Override
    public IntIterator iterator() {
        return set.iterator();
    }

    @Override
    public IntSpliterator spliterator() {
        return set.spliterator();
    }

    public void forEach(IntConsumer action) {
        set.forEach(action);
    }

    public boolean removeIf(IntPredicate filter) {
        return set.removeIf(filter);
    }

    public int[] toIntArray() {
        return set.toIntArray();
    }

    public int[] toArray(int[] a) {
        return set.toArray(a);
    }

    @Override
    public IntArraySet clone() {
        // The copy is a plain IntArraySet sized to the current count and filled in hash-set order.
        // For example, {5, 9} gives an array set holding 5 and 9 that shares no storage with this
        // one.
        IntArraySet copy = new IntArraySet(set.size());
        copy.addAll(set);
        return copy;
    }
}
