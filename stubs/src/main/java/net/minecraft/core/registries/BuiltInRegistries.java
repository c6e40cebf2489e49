// Stand-in for Minecraft's BuiltInRegistries: the built-in registries this project reads.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final Registry<Feature<?>> FEATURE = new MappedRegistry<>(Registries.FEATURE);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = structureTypes();

    static {
        // Loads the built-in entries into the registries above, as the game's bootstrap does.
        // (A field read starts a class's initialisation; during one already under way it only reads.)
        Object fluids = Fluids.EMPTY;
        Object blocks = Blocks.AIR;
    }

    private BuiltInRegistries() {}

    /**
     * Only these four structure types are registered here; Minecraft's registry holds every
     * vanilla structure type.
     */
    private static Registry<StructureType<?>> structureTypes() {
        MappedRegistry<StructureType<?>> r = new MappedRegistry<>(Registries.STRUCTURE_TYPE);
        r.register(ResourceKey.create(Registries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("end_city")), StructureType.END_CITY);
        r.register(ResourceKey.create(Registries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("fortress")), StructureType.FORTRESS);
        r.register(ResourceKey.create(Registries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("nether_fossil")), StructureType.NETHER_FOSSIL);
        r.register(ResourceKey.create(Registries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("stronghold")), StructureType.STRONGHOLD);
        return r;
    }
}
