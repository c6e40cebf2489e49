// Stand-in for Minecraft's SpawnContext: only the members this project calls.
package net.minecraft.world.entity.variant;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

public record SpawnContext(BlockPos pos, ServerLevelAccessor level) {
}
