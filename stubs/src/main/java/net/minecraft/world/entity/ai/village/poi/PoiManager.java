// Stand-in for Minecraft's PoiManager: only named as a type by this project.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
