// Stand-in for Minecraft's EntityType: only the members this project calls.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static final EntityType<?> SKELETON = new EntityType<>();
    public static final EntityType<?> ZOMBIE = new EntityType<>();
    public static final EntityType<?> SPIDER = new EntityType<>();
}
