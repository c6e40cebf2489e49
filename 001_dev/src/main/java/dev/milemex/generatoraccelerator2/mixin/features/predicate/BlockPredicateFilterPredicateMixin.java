/*
 * Turns the filter's predicate into a program on its first test, then reuses that program for
 * every later test of the same filter instance. The shouldPlace wrapper passes its own predicate
 * check to ga2$test, which other code can also call through PredicatePrograms.FilterProgram.
 * ga2$readsOnly reports on the same predicate.
 */
package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.placement.BlockPredicateFilter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Feature: tests the predicate of a {@code BlockPredicateFilter} through a program compiled once per
 * filter instance and cached on it.
 */
@Mixin(value = BlockPredicateFilter.class, priority = 5000)
public abstract class BlockPredicateFilterPredicateMixin implements PredicatePrograms.FilterProgram {

    /**
     * Asked on every wrapped call, so switching it off sends later tests back to the original code
     * while the cached program stays in place.
     */
    @Unique
    private static final FeatureTargets.Hook GA2$CALLS =
            FeatureTargets.hook("predicateCalls");

    /**
     * Final in the target, so a program built from it stays valid for the life of this filter.
     */
    @Shadow @Final private BlockPredicate predicate;

    @Unique
    private Object ga2$program;

    @Override
    public boolean ga2$test(WorldGenLevel level, BlockPos pos) {
        Object program = this.ga2$program;
        // A null from programFor is not kept, so it would be requested again on the next test.
        if (program == null) {
            program = PredicatePrograms.programFor(this.predicate);
            this.ga2$program = program;
        }
        return PredicatePrograms.test(program, this.predicate, level, pos);
    }

    @Override
    public boolean ga2$readsOnly() {
        return PredicatePrograms.readsOnly(this.predicate);
    }

    /**
     * Routes the filter's own predicate test through the compiled program; any other call, or a call with
     * the hook disabled, goes to the original test.
     */
    @WrapOperation(method = "shouldPlace", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/blockpredicates/BlockPredicate;test(Ljava/lang/Object;Ljava/lang/Object;)Z"))
    private boolean ga2$program(BlockPredicate predicate, Object level, Object pos,
                                 Operation<Boolean> original) {
        // The cached program belongs only to this.predicate, so any other predicate takes the
        // original path. The target is the erased test(Object, Object), so both arguments must be
        // narrowed before they can be passed on.
        if (predicate != this.predicate || !GA2$CALLS.allowed()
                || !(level instanceof WorldGenLevel l) || !(pos instanceof BlockPos p)) {
            return original.call(predicate, level, pos);
        }
        return ga2$test(l, p);
    }
}
