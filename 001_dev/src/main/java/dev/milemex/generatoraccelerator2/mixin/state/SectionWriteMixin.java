/*
 * Keeps a chunk section's four population counters in step as one block state replaces another:
 * the old state's contributions are subtracted and the new state's added, so swapping two states
 * of the same kind nets to zero. Both branches nest the same way, so the ticking and fluid counts
 * move only for non-empty states, and the fluid-ticking count only for states that carry a fluid.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;
import dev.milemex.generatoraccelerator2.state.StateFast;
import dev.milemex.generatoraccelerator2.state.StateFlags;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Incremental section population counts: when the fast path is enabled, setBlockState reads the old and
 * new state's precomputed flag bits instead of querying each state and its fluid. Otherwise the counts
 * are updated the vanilla way.
 */
@Mixin(value = LevelChunkSection.class, priority = 5000)
public abstract class SectionWriteMixin {
    /**
     * Shadowed vanilla counters; each write moves each of them by at most one down and at most one
     * up.
     */
    @Shadow public short nonEmptyBlockCount;
    @Shadow public short fluidCount;
    @Shadow public short tickingBlockCount;
    @Shadow public short tickingFluidCount;
    @Shadow @Final private PalettedContainer<BlockState> states;

    @Unique private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("state.sectionWrite");

    @Unique
    private BlockState ga2$setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        // The subtraction needs the old state, so it is taken from the same swap that stores the
        // new one; useLocks chooses between the locking and the unchecked container call.
        BlockState old = useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        // Example: fo = NON_EMPTY|FLUID and fn = NON_EMPTY gives nonEmptyBlockCount -1 then +1 and
        // fluidCount -1, so the section loses one fluid block and keeps its non-empty count.
        if (StateFast.ENABLED && GA2$HOOK.allowed()) {
            int fo = StateFlags.of(old);
            int fn = StateFlags.of(state);
            // Bits: 2 = non-empty, 4 = randomly ticking, 8 = has fluid, 0x10 = fluid randomly ticking
            if ((fo & StateFlags.NON_EMPTY) != 0) {
                nonEmptyBlockCount--;
                if ((fo & StateFlags.TICKING) != 0) tickingBlockCount--;
                if ((fo & StateFlags.FLUID) != 0) {
                    fluidCount--;
                    if ((fo & StateFlags.FLUID_TICKING) != 0) tickingFluidCount--;
                }
            }
            if ((fn & StateFlags.NON_EMPTY) != 0) {
                nonEmptyBlockCount++;
                if ((fn & StateFlags.TICKING) != 0) tickingBlockCount++;
                if ((fn & StateFlags.FLUID) != 0) {
                    fluidCount++;
                    if ((fn & StateFlags.FLUID_TICKING) != 0) tickingFluidCount++;
                }
            }
            // Returning here keeps the slower path below from counting the same change a second
            // time.
            return old;
        }
        if (!PlatformHooks.isEmpty(old)) {
            nonEmptyBlockCount--;
            if (old.isRandomlyTicking()) tickingBlockCount--;
            FluidState fluidOld = old.getFluidState();
            if (!fluidOld.isEmpty()) {
                fluidCount--;
                if (fluidOld.isRandomlyTicking()) tickingFluidCount--;
            }
        }
        if (!PlatformHooks.isEmpty(state)) {
            nonEmptyBlockCount++;
            if (state.isRandomlyTicking()) tickingBlockCount++;
            FluidState fluidNew = state.getFluidState();
            if (!fluidNew.isEmpty()) {
                fluidCount++;
                if (fluidNew.isRandomlyTicking()) tickingFluidCount++;
            }
        }
        return old;
    }
}
