package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.class_3233;
import net.minecraft.class_5778;
import net.minecraft.class_7118;
import net.minecraft.class_7125;
import net.minecraft.class_7128;
import net.minecraft.class_7130;

import org.spongepowered.asm.mixin.Mixin;

/** Boot-time inspection targets for the sculk feature classes. */
@Mixin(value = {
    class_7128.class,
    class_7128.class_7129.class,
    class_7125.class,
    class_7130.class,
    class_7118.class,
    class_7118.class_7119.class,
    class_5778.class,
    class_3233.class,
}, targets = {
    "net/minecraft/class_7130$class_7131",
    "net/minecraft/class_7124$1",
    "net/minecraft/class_7118$class_7123$1",
    "net/minecraft/class_7118$class_7123$2",
    "net/minecraft/class_7118$class_7123$3",
}, priority = 5000)
public abstract class SculkClassesInspectMixin {}
