/*
 * Adds ga2$scan, a scan that walks a mutable position supplied by the caller, and wraps the
 * predicate tests in getPositions. Both paths use two per-instance caches that are filled on first
 * use: one program for the target predicate and one for the allowed-search predicate. Each
 * predicate is matched to its cache by identity against the shadowed fields. The hook is asked on
 * every test, so while it is off both paths call the plain predicate tests.
 */
package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.placement.ScanPlacement;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.placement.EnvironmentScanPlacement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Feature: runs the target and allowed-search predicates of {@link EnvironmentScanPlacement} through
 * compiled programs cached per instance, and offers the scan as {@link ScanPlacement#ga2$scan} on a
 * mutable position. The allowed-search test is skipped when that predicate is always true.
 */
@Mixin(value = EnvironmentScanPlacement.class, priority = 5000)
public abstract class EnvironmentScanPredicateMixin implements ScanPlacement {

    @Unique
    private static final FeatureTargets.Hook GA2$CALLS =
            FeatureTargets.hook("predicateCalls");

    /**
     * All four are final in the target, so caching programs and the always-true flag once per
     * instance stays correct for its whole life.
     */
    @Shadow @Final private BlockPredicate targetCondition;
    @Shadow @Final private BlockPredicate allowedSearchCondition;
    @Shadow @Final private Direction directionOfSearch;
    @Shadow @Final private int maxSteps;

    @Unique
    private Object ga2$targetProgram;
    @Unique
    private Object ga2$allowedProgram;
    /**
     * A fresh byte field starts at 0, so the first scan computes the flag and later scans reuse
     * it.
     */
    @Unique
    private byte ga2$allowedAlways;   // 0 unknown, 1 always-true, 2 not

    @Override
    public boolean ga2$scan(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
        byte always = this.ga2$allowedAlways;
        if (always == 0) {
            always = PredicatePrograms.alwaysTrue(this.allowedSearchCondition) ? (byte) 1 : (byte) 2;
            this.ga2$allowedAlways = always;
        }
        // When the allowed predicate is always true, every allowed-search test below is skipped,
        // since it could only pass.
        boolean ask = always != 1;
        if (ask && !ga2$test(this.allowedSearchCondition, level, pos)) {
            return false;
        }
        // Trace with maxSteps 2. The target is tested at the start. Then: move, height check,
        // allowed, target. Then: move, height check, allowed. The loop ends and the target is
        // tested once more at the last position, so the target runs at most maxSteps + 1 times.
        // The caller's pos is left at the last position visited.
        for (int step = 0; step < this.maxSteps; ++step) {
            if (ga2$test(this.targetCondition, level, pos)) {
                return true;
            }
            pos.move(this.directionOfSearch);
            if (level.isOutsideBuildHeight(pos.getY())) {
                return false;
            }
            if (ask && !ga2$test(this.allowedSearchCondition, level, pos)) {
                // Breaking rather than returning means the target is still tested at the position
                // that failed the allowed check.
                break;
            }
        }
        return ga2$test(this.targetCondition, level, pos);
    }

    @Override
    public boolean ga2$readsOnly() {
        return PredicatePrograms.readsOnly(this.targetCondition) && PredicatePrograms.readsOnly(this.allowedSearchCondition);
    }

    @Unique
    private boolean ga2$test(BlockPredicate predicate, WorldGenLevel level, BlockPos pos) {
        if (!GA2$CALLS.allowed()) {
            return predicate.test(level, pos);
        }
        Object program;
        // Picks the cache by identity. Anything that is not the target predicate uses the allowed
        // cache, which holds only because this method is called with one of the two shadowed
        // fields.
        if (predicate == this.targetCondition) {
            program = this.ga2$targetProgram;
            if (program == null) {
                program = PredicatePrograms.programFor(predicate);
                this.ga2$targetProgram = program;
            }
        } else {
            program = this.ga2$allowedProgram;
            if (program == null) {
                program = PredicatePrograms.programFor(predicate);
                this.ga2$allowedProgram = program;
            }
        }
        return PredicatePrograms.test(program, predicate, level, pos);
    }

    /**
     * Routes the scan's predicate tests through one compiled program per predicate; any other predicate,
     * or a call with the hook disabled, goes to the original test.
     */
    @WrapOperation(method = "getPositions", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/blockpredicates/BlockPredicate;test(Ljava/lang/Object;Ljava/lang/Object;)Z"))
    private boolean ga2$program(BlockPredicate predicate, Object level, Object pos,
                                Operation<Boolean> original) {
        // The target is the erased test(Object, Object), so both arguments must be narrowed before
        // a program can take them.
        if (!GA2$CALLS.allowed() || !(level instanceof WorldGenLevel l) || !(pos instanceof BlockPos p)) {
            return original.call(predicate, level, pos);
        }
        Object program;
        if (predicate == this.targetCondition) {
            program = this.ga2$targetProgram;
            if (program == null) {
                program = PredicatePrograms.programFor(predicate);
                this.ga2$targetProgram = program;
            }
        } else if (predicate == this.allowedSearchCondition) {
            program = this.ga2$allowedProgram;
            if (program == null) {
                program = PredicatePrograms.programFor(predicate);
                this.ga2$allowedProgram = program;
            }
        } else {
            // Unlike ga2$test, an unknown predicate gets no cache slot here, so only the two
            // shadowed predicates are run as programs.
            return original.call(predicate, level, pos);
        }
        return PredicatePrograms.test(program, predicate, l, p);
    }
}
