// Stand-in for Minecraft's BlockLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** Block light: each block's own emission, spread to its neighbours one level less per step (more through dense blocks). */
public final class BlockLightEngine extends LightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> {
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    public BlockLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new BlockLightSectionStorage(chunkSource)); }

    /** A changed block: its old light is taken away (or its neighbours asked to refill it), and its emission spread. */
    @Override
    protected void checkNode(long pos) {
        if (!storage.storingLightForSection(SectionPos.blockToSection(pos))) return;
        BlockState state = getState(mutablePos.set(pos));
        int emission = getEmission(pos, state);
        int level = storage.getStoredLevel(pos);
        if (emission < level) {
            storage.setStoredLevel(pos, 0);
            enqueueDecrease(pos, QueueEntry.decreaseAllDirections(level));
        } else {
            enqueueDecrease(pos, PULL_LIGHT_IN_ENTRY);
        }
        if (emission > 0) enqueueIncrease(pos, QueueEntry.increaseLightFromEmission(emission, isEmptyShape(state)));
    }

    private int getEmission(long pos, BlockState state) {
        int emission = state.getLightEmission(chunkSource.getLevel(), mutablePos.set(pos));
        return emission > 0 && storage.lightOnInSection(SectionPos.blockToSection(pos)) ? emission : 0;
    }

    @Override
    protected void propagateIncrease(long fromPos, long entry, int fromLevel) {
        BlockState fromState = null;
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
        }
    }

    @Override
    protected void propagateDecrease(long fromPos, long entry) {
        int fromLevel = QueueEntry.getFromLevel(entry);
        for (Direction direction : PROPAGATION_DIRECTIONS) {
            if (!QueueEntry.shouldPropagateInDirection(entry, direction)) continue;
            long toPos = BlockPos.offset(fromPos, direction);
            if (!storage.storingLightForSection(SectionPos.blockToSection(toPos))) continue;
            int toLevel = storage.getStoredLevel(toPos);
            if (toLevel == 0) continue;
            if (toLevel <= fromLevel - 1) {
                BlockState toState = getState(mutablePos.set(toPos));
                int emission = getEmission(toPos, toState);
                storage.setStoredLevel(toPos, 0);
                if (emission < toLevel) enqueueDecrease(toPos, QueueEntry.decreaseSkipOneDirection(toLevel, direction.getOpposite()));
                if (emission > 0) enqueueIncrease(toPos, QueueEntry.increaseLightFromEmission(emission, isEmptyShape(toState)));
            } else {
                enqueueIncrease(toPos, QueueEntry.increaseOnlyOneDirection(toLevel, false, direction.getOpposite()));
            }
        }
    }
}
