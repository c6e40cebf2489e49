/*
 * While FastLight.on, the head hook cancels vanilla increase propagation and runs
 * ga2$propagateIncrease instead. For each direction the queue entry allows, it reads the
 * neighbour's stored level from its section layer and subtracts the neighbour state's opacity. It
 * then checks occlusion between the source and neighbour states, writes the new level through
 * ga2$setStoredLevel and enqueues the neighbour. All storage and state access goes through a cast
 * to Ga2LightEngine, so the engine instance must implement that interface.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.Ga2LightEngine;
import dev.milemex.generatoraccelerator2.light.Ga2Propagator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces vanilla block light increase propagation with a version that reads
 * the source section's light layer and blocks directly for neighbours in the
 * same section.
 */
@Mixin(value = BlockLightEngine.class, priority = 5000)
public abstract class BlockLightEngineMixin implements Ga2Propagator {

    /**
     * Vanilla's scratch position, reused here for state lookups; its value only holds until the
     * next set.
     */
    @Shadow
    @Final
    private BlockPos.MutableBlockPos mutablePos;

    /**
     * Direction.values() returns a new array on every call, so it is taken once.
     */
    @Unique
    private static final Direction[] GA2$DIRECTIONS = Direction.values();

    /**
     * When FastLight.on is false, the callback is not cancelled and vanilla propagation runs.
     */
    @Inject(method = "propagateIncrease(JJI)V", at = @At("HEAD"), cancellable = true)
    private void ga2$propagateIncreaseHook(long pos, long entry, int level, CallbackInfo ci) {
        if (FastLight.on) {
            ga2$propagateIncrease(pos, entry, level);
            ci.cancel();
        }
    }

    @Override
    public void ga2$propagateIncrease(long pos, long entry, int level) {
        // This cast holds only while another class makes the engine implement Ga2LightEngine.
        Ga2LightEngine engine = (Ga2LightEngine) this;
        // the `from` state is read lazily, only once a neighbour passes the level checks
        BlockState from = null;
        long sourceSection = SectionPos.blockToSection(pos);

        // light layer and blocks of the source section, used for neighbours in the same section
        DataLayer sourceLayer = null;
        // Block data for the source section; it may be null, and the same-section state shortcut
        // below is then skipped.
        LevelChunkSection sourceBlocks = engine.ga2$blockSection(
                BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos));

        for (Direction direction : GA2$DIRECTIONS) {
            // The queue entry carries per-direction flags; directions it excludes, such as the one
            // the light came from, are skipped.
            if (!LightEngine.QueueEntry.shouldPropagateInDirection(entry, direction)) {
                continue;
            }
            long nextPos = BlockPos.offset(pos, direction);
            // The neighbour's section key is compared with sourceSection so that same-section
            // neighbours reuse the cached layer and block data.
            long nextSection = FastLight.neighbourSection(pos, sourceSection, direction);
            DataLayer nextLayer;
            boolean sourceNext = nextSection == sourceSection;
            if (sourceNext) {
                if (sourceLayer == null) {
                    sourceLayer = engine.ga2$layer(sourceSection);
                }
                nextLayer = sourceLayer;
            } else {
                nextLayer = engine.ga2$layer(nextSection);
            }
            // A neighbour section with no light layer has no storage to write to, so it is
            // skipped.
            if (nextLayer == null) {
                continue;
            }
            // Masking with 15 gives the local coordinate inside the section, for example x = -1
            // gives 15 and x = 17 gives 1.
            int storedLevel = nextLayer.get(BlockPos.getX(nextPos) & 15, BlockPos.getY(nextPos) & 15, BlockPos.getZ(nextPos) & 15);
            // This cheap check avoids the state lookup. For example, level 10 against a stored 9
            // gives 9 <= 9, so the neighbour is skipped.
            if (level - 1 <= storedLevel) {
                continue;
            }
            mutablePos.set(nextPos);
            // in the source section the state comes straight from the section's block data
            BlockState next = sourceNext && sourceBlocks != null
                    ? (sourceBlocks.hasOnlyAir() ? Blocks.AIR.defaultBlockState()
                    : sourceBlocks.getBlockState(BlockPos.getX(nextPos) & 15, BlockPos.getY(nextPos) & 15, BlockPos.getZ(nextPos) & 15))
                    : engine.ga2$state(mutablePos);
            // For example, level 14 entering a block of opacity 1 gives 13.
            int propagatedLevel = level - engine.ga2$opacity(next);

            // With a stored 12, a propagated 13 gets through; with a stored 13 or more, the
            // neighbour is left alone.
            if (propagatedLevel <= storedLevel) {
                continue;
            }

            // The source state is fetched at most once per call and reused for the later
            // directions. Setting mutablePos back to pos is harmless because next has already been
            // read.
            if (from == null) {
                from = LightEngine.QueueEntry.isFromEmptyShape(entry) ? Blocks.AIR.defaultBlockState()
                        : engine.ga2$state(mutablePos.set(pos));
            }

            if (engine.ga2$occludes(from, next, direction)) {
                continue;
            }

            // The already computed section key is passed on, so the storage need not derive it
            // again.
            engine.ga2$setStoredLevel(nextPos, nextSection, propagatedLevel);
            // the write may have replaced the source layer with a copy, so it is looked up again
            if (sourceNext) {
                sourceLayer = null;
            }

            // A level of 1 would reach its neighbours at 0 or below, so it is not enqueued. The
            // opposite direction is excluded so light is not sent straight back to the source.
            if (propagatedLevel > 1) {
                engine.ga2$enqueueIncrease(nextPos, LightEngine.QueueEntry.increaseSkipOneDirection(propagatedLevel,
                        !next.canOcclude() || !next.useShapeForLightOcclusion(), direction.getOpposite()));
            }
        }
    }
}
