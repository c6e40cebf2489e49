package dev.milemex.generatoraccelerator2.compat.quark.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Empty marker mixin on Quark's big stone cluster generator; it changes nothing in the targets. */
@Mixin(targets = {
        "org.violetmoon.quark.content.world.gen.BigStoneClusterGenerator",
        "org.violetmoon.quark.content.world.gen.BigStoneClusterGenerator$1"
}, priority = 5000)
public abstract class StoneClustersInspectMixin {}
