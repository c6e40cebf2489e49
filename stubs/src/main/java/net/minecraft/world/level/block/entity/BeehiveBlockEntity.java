// Stand-in for Minecraft's BeehiveBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BeehiveBlockEntity extends BlockEntity {
    private final List<Occupant> stored = new ArrayList<>();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEEHIVE, pos, state);
    }

    public void storeBee(Occupant occupant) {
        stored.add(occupant);
    }

    /**
     * Holds only the ticks; Minecraft's occupant also holds the bee's data and minimum stay.
     */
    public record Occupant(int ticksInHive) {
        public static Occupant create(int ticksInHive) {
            return new Occupant(ticksInHive);
        }
    }
}
