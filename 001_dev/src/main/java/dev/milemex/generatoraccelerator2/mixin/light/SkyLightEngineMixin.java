/*
 * Replaces sky-light increase propagation with ga2$propagateIncrease while FastLight.on is set;
 * the same method is also called directly by the engine's increase-queue loop. For each direction
 * the entry allows, it reads the neighbour's stored level. Only when the source could raise that
 * level does it fetch the target state, subtract its opacity and test occlusion. It then writes
 * the new level, queues a further increase and spreads through empty sections below.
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
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the sky engine's increase propagation while {@code FastLight.on} is set.
 */
@SuppressWarnings("deprecation")
@Mixin(value = SkyLightEngine.class, priority = 5000)
public abstract class SkyLightEngineMixin implements Ga2Propagator {

    /**
     * Cached because Direction.values() returns a new array on each call.
     */
    @Unique
    private static final Direction[] GA2$DIRECTIONS = Direction.values();

    @Shadow
    @Final
    private BlockPos.MutableBlockPos mutablePos;

    /**
     * These bodies never run; Mixin binds the calls to the target's methods of the same signature.
     */
    @Shadow
    private int countEmptySectionsBelowIfAtBorder(long blockPos) {
        throw new AssertionError();
    }

    @Shadow
    private void propagateFromEmptySections(long blockPos, Direction direction, int newLevel, boolean increase, int emptySections) {
        throw new AssertionError();
    }

    @Inject(method = "propagateIncrease", at = @At("HEAD"), cancellable = true)
    private void ga2$propagateIncreaseHook(long inPos, long entry, int inLevel, CallbackInfo ci) {
        if (FastLight.on) {
            ga2$propagateIncrease(inPos, entry, inLevel);
            ci.cancel();
        }
    }

    /**
     * Sky increase propagation with neighbour sections taken from {@code FastLight.neighbourSection} and
     * same-section target states read from the source's block section.
     */
    @Override
    public void ga2$propagateIncrease(long inPos, long entry, int inLevel) {
        Ga2LightEngine engine = (Ga2LightEngine) this;
        // The source state is looked up at most once, and only when some direction reaches the
        // occlusion test.
        BlockState state = null;
        long inSection = SectionPos.blockToSection(inPos);
        // Layer of the source section, fetched on first use and reused for later same-section
        // neighbours.
        DataLayer inLayer = null;
        LevelChunkSection srcSection = engine.ga2$blockSection(BlockPos.getX(inPos), BlockPos.getY(inPos), BlockPos.getZ(inPos));
        // Computed once per source and passed to every propagateFromEmptySections call below.
        int emptyBelow = countEmptySectionsBelowIfAtBorder(inPos);

        for (var direction : GA2$DIRECTIONS) {
            if (LightEngine.QueueEntry.shouldPropagateInDirection(entry, direction)) {
                long pos = BlockPos.offset(inPos, direction);
                // Section key of the neighbour; it equals inSection when the step stays inside the
                // source's section.
                long nSection = FastLight.neighbourSection(inPos, inSection, direction);
                boolean sameSection = nSection == inSection;
                DataLayer layer;
                if (sameSection) {
                    layer = inLayer == null ? inLayer = engine.ga2$layer(inSection) : inLayer;
                } else {
                    layer = engine.ga2$layer(nSection);
                }
                // A neighbour with no stored layer is skipped.
                if (layer != null) {
                    int stored = layer.get(BlockPos.getX(pos) & 15, BlockPos.getY(pos) & 15, BlockPos.getZ(pos) & 15);
                    // Cheap bound before any state lookup: with inLevel 15 and stored 14, 14 > 14
                    // fails and the neighbour is skipped.
                    if (inLevel - 1 > stored) {
                        mutablePos.set(pos);

                        // Inside the source section the state is read straight from the block
                        // section, or is air when that section holds only air; otherwise, or with
                        // no source section, ga2$state reads it at mutablePos.
                        var dstState = sameSection && srcSection != null ? srcSection.hasOnlyAir() ? Blocks.AIR.defaultBlockState() : srcSection.getBlockState(BlockPos.getX(pos) & 15, BlockPos.getY(pos) & 15, BlockPos.getZ(pos) & 15) : engine.ga2$state(mutablePos);
                        // Example: inLevel 15 into a target of opacity 1 gives 14, which is
                        // written when the stored level is below 14.
                        int targetLevel = inLevel - engine.ga2$opacity(dstState);
                        if (targetLevel > stored) {
                            if (state == null) {
                                state = LightEngine.QueueEntry.isFromEmptyShape(entry) ? Blocks.AIR.defaultBlockState() : engine.ga2$state(mutablePos.set(inPos));
                            }

                            if (!engine.ga2$occludes(state, dstState, direction)) {
                                engine.ga2$setStoredLevel(pos, nSection, targetLevel);
                                if (sameSection) {
                                    inLayer = null; // fetch the layer again after writing to it
                                }
                                // A level of 1 could only give neighbours 0, which never exceeds a
                                // stored level, so nothing is queued.
                                if (targetLevel > 1) {
                                    // The new entry skips the direction back toward the source. It
                                    // is marked as coming from an empty shape unless the target
                                    // both can occlude and uses its shape for light occlusion.
                                    engine.ga2$enqueueIncrease(pos, LightEngine.QueueEntry.increaseSkipOneDirection(targetLevel, !dstState.canOcclude() || !dstState.useShapeForLightOcclusion(), direction.getOpposite()));
                                }

                                // Runs for every successful write, including one of level 1.
                                propagateFromEmptySections(pos, direction, targetLevel, true, emptyBelow);
                            }
                        }
                    }
                }
            }
        }
    }
}
