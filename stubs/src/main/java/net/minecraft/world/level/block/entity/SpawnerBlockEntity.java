// Stand-in for Minecraft's SpawnerBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private EntityType<?> entityId;

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    /**
     * Only stores the type and ignores random; Minecraft's updates the spawner logic.
     */
    public void setEntityId(EntityType<?> type, RandomSource random) {
        this.entityId = type;
    }
}
