/*
 * Targets LeavesBlock, BlockBehaviour and BlockStateBase at priority 5000; the class declares no
 * members or injections.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = {LeavesBlock.class, BlockBehaviour.class, BlockBehaviour.BlockStateBase.class}, priority = 5000)
public abstract class TreeLeavesInspectMixin {
}
