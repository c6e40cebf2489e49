// Stand-in for Minecraft's Fluids: the registered fluids this project names.
package net.minecraft.world.level.material;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid WATER = register("water", new WaterFluid.Source());
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new LavaFluid.Flowing());
    public static final FlowingFluid LAVA = register("lava", new LavaFluid.Source());

    private Fluids() {}

    private static <T extends Fluid> T register(String name, T fluid) {
        // Keeps the holder that the registry returns, and no fluid states are added to a state id
        // map as Minecraft's registration does.
        fluid.holder = ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID)
            .register(ResourceKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name)), fluid);
        return fluid;
    }
}
