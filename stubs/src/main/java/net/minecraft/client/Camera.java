// Stand-in for Minecraft's Camera: where the player's view is.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private BlockPos blockPosition = BlockPos.ZERO;

    protected void setPosition(Vec3 position) {
        this.position = position;
        this.blockPosition = BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 position() {
        return position;
    }

    /** The older name of {@link #position()}. */
    public Vec3 getPosition() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }
}
