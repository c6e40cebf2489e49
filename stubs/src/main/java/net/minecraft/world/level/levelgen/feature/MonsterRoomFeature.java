// Stand-in for Minecraft's MonsterRoomFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class MonsterRoomFeature extends Feature<FeatureConfiguration> {
    /** The mobs a dungeon spawner may hold; zombies twice, so they come up twice as often. */
    public static final EntityType<?>[] MOBS = {EntityType.SKELETON, EntityType.ZOMBIE, EntityType.ZOMBIE, EntityType.SPIDER};

    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        // Always throws in this stub, unlike Minecraft's MonsterRoomFeature, which carves a
        // dungeon.
        throw new UnsupportedOperationException("MonsterRoomFeature.place stand-in");
    }
}
