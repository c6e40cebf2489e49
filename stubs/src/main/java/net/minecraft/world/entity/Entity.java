// Stand-in for Minecraft's Entity: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public abstract class Entity {
    private BlockPos blockPosition = BlockPos.ZERO;

    public BlockPos blockPosition() { return blockPosition; }
}
