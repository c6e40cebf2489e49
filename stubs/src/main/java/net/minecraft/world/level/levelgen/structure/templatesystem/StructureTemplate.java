// Stand-in for Minecraft's StructureTemplate: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {

    /** The position under the settings' mirror, then their rotation around the pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        switch (settings.getMirror()) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        int px = settings.getRotationPivot().getX();
        int pz = settings.getRotationPivot().getZ();
        return switch (settings.getRotation()) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> new BlockPos(x, y, z);
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    public record JigsawBlockInfo(StructureBlockInfo info) {
    }

    public static class Palette {
        private final List<StructureBlockInfo> blocks;
        /** The palette's blocks of each block type, listed once asked for. */
        private final Map<Block, List<StructureBlockInfo>> cache = new HashMap<>();

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }

        public List<StructureBlockInfo> blocks(Block block) {
            return cache.computeIfAbsent(block, b -> blocks.stream().filter(info -> info.state().is(b)).toList());
        }
    }
}
