// Stand-in for Minecraft's Cat: only named as a mixin target by this project.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;

public class Cat extends Entity {
}
