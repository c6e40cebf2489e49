package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Inspect-only target for {@code BlockBehaviour.BlockStateBase} and {@code HolderSet.Direct}; the mixin
 * itself adds no members.
 */
@Mixin(targets = {
        "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase",
        "net.minecraft.core.HolderSet$Direct",
}, priority = 5000)
public abstract class BlockStateIsInspectMixin { }
