// Stand-in for Minecraft's Level: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.dimension.DimensionType;

/** A dimension: its key, its registries, its vertical extent (from its dimension type) and its random. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    private final boolean isDebug;
    protected final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType, boolean isDebug) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isDebug = isDebug;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isDebug() { return isDebug; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    public RandomSource getRandom() { return random; }

    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public int getMinY() { return dimensionType.minY(); }

    @Override
    public int getHeight() { return dimensionType.height(); }
}
