// Stand-in for Minecraft's StructureTemplate: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /**
     * Reads the size, the palette (block names; their properties are not modeled, so each entry is
     * the block's default state) and the blocks (pos, palette index, optional nbt).
     */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        palettes.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = sizeTag.size() == 3 ? new Vec3i(intAt(sizeTag, 0), intAt(sizeTag, 1), intAt(sizeTag, 2)) : Vec3i.ZERO;
        List<BlockState> states = new ArrayList<>();
        // Only the single palette key is read; the real load also accepts several palettes under a
        // palettes list and reads the entities, which this stub skips.
        for (int i = 0; i < tag.getListOrEmpty("palette").size(); i++) {
            String name = tag.getListOrEmpty("palette").getCompoundOrEmpty(i).getStringOr("Name", "minecraft:air");
            // An unknown block name throws here, whereas the real class reads it as air.
            states.add(blockGetter.getOrThrow(ResourceKey.create(Registries.BLOCK, Identifier.parse(name))).value().defaultBlockState());
        }
        List<StructureBlockInfo> blocks = new ArrayList<>();
        ListTag blocksTag = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag block = blocksTag.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            blocks.add(new StructureBlockInfo(new BlockPos(intAt(pos, 0), intAt(pos, 1), intAt(pos, 2)),
                    states.get(block.getIntOr("state", 0)), block.getCompound("nbt").orElse(null)));
        }
        palettes.add(new Palette(blocks));
    }

    private static int intAt(ListTag list, int i) { return list.get(i) instanceof IntTag t ? t.value() : 0; }

    /** Copies the non-ignored blocks of the box at origin; entities are not modeled. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, List<Block> toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        List<StructureBlockInfo> blocks = new ArrayList<>();
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockState state = level.getBlockState(origin.offset(x, y, z));
                    // The nbt stays null, so no block entity data is captured, unlike the real
                    // class, which saves each block entity's data.
                    if (toIgnore.stream().noneMatch(state::is)) blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, null));
                }
            }
        }
        this.size = size;
        palettes.clear();
        palettes.add(new Palette(blocks));
    }

    /** The jigsaw blocks of the first palette, rotated and moved to pos. */
    public List<JigsawBlockInfo> getJigsaws(BlockPos pos, Rotation rotation) {
        List<JigsawBlockInfo> out = new ArrayList<>();
        if (palettes.isEmpty()) return out;
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
        for (StructureBlockInfo info : palettes.get(0).blocks(Blocks.JIGSAW)) {
            out.add(new JigsawBlockInfo(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(pos),
                    info.state().rotate(rotation), info.nbt())));
        }
        return out;
    }

    /** Places the first palette's blocks, processed, at position; false when there are none. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos position, BlockPos referencePos,
            StructurePlaceSettings settings, RandomSource random, int updateMode) {
        if (palettes.isEmpty()) return false;
        // The first palette is always used, and the bounding box and size are ignored; the real
        // class picks the palette through the settings, skips blocks outside the box and also
        // loads block entity nbt and entities.
        List<StructureBlockInfo> blocks = processBlockInfos(level, position, referencePos, settings, palettes.get(0).blocks(), this);
        for (StructureBlockInfo info : blocks) level.setBlock(info.pos(), info.state(), updateMode);
        return !blocks.isEmpty();
    }

    /** The blocks moved to their places in the level (the settings' processors are not run by the stand-in). */
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos position, BlockPos referencePos,
            StructurePlaceSettings settings, List<StructureBlockInfo> blocks, @Nullable StructureTemplate template) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            // The state gets the rotation but never the mirror; the real class leaves the state
            // unchanged at this step and mirrors, then rotates it, when placing.
            out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(position),
                    info.state().rotate(settings.getRotation()), info.nbt()));
        }
        return out;
    }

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
