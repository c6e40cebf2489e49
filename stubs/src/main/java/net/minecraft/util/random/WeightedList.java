// Stand-in for Minecraft's WeightedList: only the members this project calls.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    public WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        this.totalWeight = this.items.stream().mapToInt(Weighted::weight).sum();
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    /** An entry drawn with chance in proportion to its weight; empty when the weights add up to zero. */
    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) {
            return Optional.empty();
        }
        int pick = random.nextInt(totalWeight);
        for (Weighted<E> item : items) {
            pick -= item.weight();
            if (pick < 0) {
                return Optional.of(item.value());
            }
        }
        return Optional.empty();
    }
}
