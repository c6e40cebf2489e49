// Stand-in for Forge's DungeonHooks: the weighted list of mobs a dungeon's spawner may hold.
package net.minecraftforge.common;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public final class DungeonHooks {
    private record Entry(EntityType<?> type, int weight) {
    }

    /** Forge's defaults: zombies twice as likely as skeletons or spiders. */
    private static final List<Entry> MOBS = List.of(
            new Entry(EntityType.SKELETON, 100), new Entry(EntityType.ZOMBIE, 200), new Entry(EntityType.SPIDER, 100));

    private DungeonHooks() {
    }

    public static EntityType<?> getRandomDungeonMob(RandomSource random) {
        int total = 0;
        for (Entry e : MOBS) total += e.weight();
        int roll = random.nextInt(total);
        for (Entry e : MOBS) {
            roll -= e.weight();
            if (roll < 0) return e.type();
        }
        throw new IllegalStateException("no dungeon mob");
    }
}
