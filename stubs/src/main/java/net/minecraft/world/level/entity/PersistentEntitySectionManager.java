// Stand-in for Minecraft's PersistentEntitySectionManager: only the members this project calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> {
}
