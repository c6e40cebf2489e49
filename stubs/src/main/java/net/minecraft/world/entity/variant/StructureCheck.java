// Stand-in for Minecraft's StructureCheck (the spawn condition): only the members this project calls.
package net.minecraft.world.entity.variant;

public record StructureCheck() {
}
