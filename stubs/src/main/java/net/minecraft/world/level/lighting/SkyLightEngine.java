// Stand-in for Minecraft's SkyLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Sky light: every block open to the sky (nothing above it up to the top of the level dampens light) holds 15,
 * spread to its neighbours one level less per step (more through dense blocks). Sections that store no light
 * under a section that does pass light sideways into the neighbouring columns' sections below.
 */
public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    public SkyLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new SkyLightSectionStorage(chunkSource)); }

    /** A changed block: its old light is taken away (or its neighbours asked to refill it), and the sky's spread if it sees the sky. */
    @Override
    protected void checkNode(long pos) {
        if (!storage.storingLightForSection(SectionPos.blockToSection(pos))) return;
        BlockState state = getState(mutablePos.set(pos));
        int source = sourceLevel(pos);
        int level = storage.getStoredLevel(pos);
        if (source < level) {
            storage.setStoredLevel(pos, 0);
            enqueueDecrease(pos, QueueEntry.decreaseAllDirections(level));
        } else {
            enqueueDecrease(pos, PULL_LIGHT_IN_ENTRY);
        }
        if (source > 0) enqueueIncrease(pos, QueueEntry.increaseLightFromEmission(source, isEmptyShape(state)));
    }

    /** 15 where light is on and no block from here to the top of the level dampens light, else 0. */
    private int sourceLevel(long pos) {
        if (!storage.lightOnInSection(SectionPos.blockToSection(pos))) return 0;
        int x = BlockPos.getX(pos), z = BlockPos.getZ(pos);
        // Reads each block up to the top of the level on every call, unlike Minecraft, which looks
        // up the lowest sky-lit height that the chunk keeps for the column.
        for (int y = BlockPos.getY(pos); y <= chunkSource.getLevel().getMaxY(); y++) {
            if (getState(mutablePos.set(x, y, z)).getLightDampening() > 0) return 0;
        }
        return 15;
    }

    @Override
    protected void propagateIncrease(long fromPos, long entry, int fromLevel) {
        BlockState fromState = null;
        int emptySections = countEmptySectionsBelowIfAtBorder(fromPos);
        for (Direction direction : PROPAGATION_DIRECTIONS) {
            if (!QueueEntry.shouldPropagateInDirection(entry, direction)) continue;
            long toPos = BlockPos.offset(fromPos, direction);
            if (!storage.storingLightForSection(SectionPos.blockToSection(toPos))) continue;
            int toLevel = storage.getStoredLevel(toPos);
            if (fromLevel - 1 <= toLevel) continue;
            BlockState toState = getState(mutablePos.set(toPos));
            int newLevel = fromLevel - getOpacity(toState);
            if (newLevel <= toLevel) continue;
            if (fromState == null) {
                fromState = QueueEntry.isFromEmptyShape(entry) ? Blocks.AIR.defaultBlockState() : getState(mutablePos.set(fromPos));
            }
            if (shapeOccludes(fromState, toState, direction)) continue;
            storage.setStoredLevel(toPos, newLevel);
            if (newLevel > 1) enqueueIncrease(toPos, QueueEntry.increaseSkipOneDirection(newLevel, isEmptyShape(toState), direction.getOpposite()));
            propagateFromEmptySections(toPos, direction, newLevel, true, emptySections);
        }
    }

    /** Light taken away: neighbours it may have lit are cleared and darken theirs; brighter ones spread back. */
    @Override
    protected void propagateDecrease(long fromPos, long entry) {
        int fromLevel = QueueEntry.getFromLevel(entry);
        int emptySections = countEmptySectionsBelowIfAtBorder(fromPos);
        for (Direction direction : PROPAGATION_DIRECTIONS) {
            if (!QueueEntry.shouldPropagateInDirection(entry, direction)) continue;
            long toPos = BlockPos.offset(fromPos, direction);
            if (!storage.storingLightForSection(SectionPos.blockToSection(toPos))) continue;
            int toLevel = storage.getStoredLevel(toPos);
            if (toLevel == 0) continue;
            if (toLevel <= fromLevel - 1) {
                storage.setStoredLevel(toPos, 0);
                enqueueDecrease(toPos, QueueEntry.decreaseSkipOneDirection(toLevel, direction.getOpposite()));
                propagateFromEmptySections(toPos, direction, toLevel, false, emptySections);
            } else {
                enqueueIncrease(toPos, QueueEntry.increaseOnlyOneDirection(toLevel, false, direction.getOpposite()));
            }
        }
    }

    /**
     * For a block at the bottom of its section on a side of the section: how many sections right below store no
     * light while some section at or below them does; else 0.
     */
    private int countEmptySectionsBelowIfAtBorder(long blockPos) {
        int x = BlockPos.getX(blockPos), y = BlockPos.getY(blockPos), z = BlockPos.getZ(blockPos);
        if ((y & 15) != 0 || (x & 15) != 0 && (x & 15) != 15 && (z & 15) != 0 && (z & 15) != 15) return 0;
        int sectionY = SectionPos.blockToSectionCoord(y);
        int n = 0;
        while (!storage.storingLightForSection(SectionPos.asLong(x >> 4, sectionY - n - 1, z >> 4))
                && storage.hasLightDataAtOrBelow(sectionY - n - 1)) n++;
        return n;
    }

    /**
     * After a sideways step into a new column at {@code blockPos}: the same column of the {@code emptySections}
     * sections below that store light takes the level (or is cleared and darkens its neighbours).
     */
    private void propagateFromEmptySections(long blockPos, Direction direction, int level, boolean increase, int emptySections) {
        if (emptySections == 0) return;
        int x = BlockPos.getX(blockPos), z = BlockPos.getZ(blockPos);
        boolean crossed = switch (direction) {
            case NORTH -> (z & 15) == 15;
            case SOUTH -> (z & 15) == 0;
            case WEST -> (x & 15) == 15;
            case EAST -> (x & 15) == 0;
            default -> false;
        };
        if (!crossed) return;
        int top = SectionPos.blockToSectionCoord(BlockPos.getY(blockPos)) - 1;
        for (int sectionY = top; sectionY > top - emptySections; sectionY--) {
            if (!storage.storingLightForSection(SectionPos.asLong(x >> 4, sectionY, z >> 4))) continue;
            for (int y = (sectionY << 4) + 15; y >= sectionY << 4; y--) {
                long pos = BlockPos.asLong(x, y, z);
                if (increase) {
                    storage.setStoredLevel(pos, level);
                    if (level > 1) enqueueIncrease(pos, QueueEntry.increaseSkipOneDirection(level, true, direction.getOpposite()));
                } else {
                    storage.setStoredLevel(pos, 0);
                    enqueueDecrease(pos, QueueEntry.decreaseSkipOneDirection(level, direction.getOpposite()));
                }
            }
        }
    }
}
