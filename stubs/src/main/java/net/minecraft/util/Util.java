// Stand-in for Minecraft's Util: only the members this project calls.
package net.minecraft.util;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;
import net.minecraft.TracingExecutor;

public final class Util {
    /**
     * The JVM common pool here; Minecraft builds its own worker pool instead.
     */
    private static final TracingExecutor BACKGROUND = new TracingExecutor(ForkJoinPool.commonPool());

    private Util() {}

    /** The shared pool for background work. */
    public static TracingExecutor backgroundExecutor() { return BACKGROUND; }

    public static <T> T getRandom(List<T> list, RandomSource random) { return list.get(random.nextInt(list.size())); }

    public static <T> T getRandom(T[] array, RandomSource random) { return array[random.nextInt(array.length)]; }

    /** Shuffles in place, drawing once per position from the end. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(j, list.set(i - 1, list.get(j)));
        }
    }

    public static IntArrayList toShuffledList(IntStream stream, RandomSource random) {
        IntArrayList list = IntArrayList.wrap(stream.toArray());
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(j, list.set(i - 1, list.getInt(j)));
        }
        return list;
    }
}
