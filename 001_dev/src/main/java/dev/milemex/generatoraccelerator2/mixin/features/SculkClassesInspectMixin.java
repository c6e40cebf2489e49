package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.SculkBlock;
import net.minecraft.world.level.block.SculkSpreader;
import net.minecraft.world.level.block.SculkVeinBlock;

import org.spongepowered.asm.mixin.Mixin;

/** Boot-time inspection targets for the sculk feature classes. */
@Mixin(value = {
    SculkSpreader.class,
    SculkSpreader.ChargeCursor.class,
    SculkBlock.class,
    SculkVeinBlock.class,
    MultifaceSpreader.class,
    MultifaceSpreader.DefaultSpreaderConfig.class,
    MultifaceBlock.class,
    WorldGenRegion.class,
}, targets = {
    "net/minecraft/world/level/block/SculkVeinBlock$SculkVeinSpreaderConfig",
    "net/minecraft/world/level/block/SculkBehaviour$1",
    "net/minecraft/world/level/block/MultifaceSpreader$SpreadType$1",
    "net/minecraft/world/level/block/MultifaceSpreader$SpreadType$2",
    "net/minecraft/world/level/block/MultifaceSpreader$SpreadType$3",
}, priority = 5000)
public abstract class SculkClassesInspectMixin {}
