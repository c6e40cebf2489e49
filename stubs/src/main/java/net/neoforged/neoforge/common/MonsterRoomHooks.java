// Stand-in for NeoForge's MonsterRoomHooks: the weighted list of mobs a monster room's spawner may hold.
package net.neoforged.neoforge.common;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/**
 * This mob list is fixed; NeoForge's own lets mods add entries.
 */
public final class MonsterRoomHooks {
    private record Entry(EntityType<?> type, int weight) {
    }

    /** NeoForge's defaults: zombies twice as likely as skeletons or spiders. */
    private static final List<Entry> MOBS = List.of(
            new Entry(EntityType.SKELETON, 100), new Entry(EntityType.ZOMBIE, 200), new Entry(EntityType.SPIDER, 100));

    private MonsterRoomHooks() {
    }

    public static EntityType<?> getRandomMonsterRoomMob(RandomSource random) {
        int total = 0;
        for (Entry e : MOBS) total += e.weight();
        int roll = random.nextInt(total);
        for (Entry e : MOBS) {
            roll -= e.weight();
            if (roll < 0) return e.type();
        }
        throw new IllegalStateException("no monster room mob");
    }
}
