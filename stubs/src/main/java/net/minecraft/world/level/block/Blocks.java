// Stand-in for Minecraft's Blocks: the registered blocks this project names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    /**
     * Only air, liquid, collision and replaceable settings are given here; the game also gives
     * most of these blocks strength, sound and map colour.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of()));
    public static final Block BEE_NEST = register("bee_nest", new BeehiveBlock(Properties.of()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air()));
    /**
     * CHEST and SPAWNER are plain Blocks here with no block entity, unlike the game's ChestBlock
     * and SpawnerBlock.
     */
    public static final Block CHEST = register("chest", new Block(Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of()));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Properties.of()));
    public static final Block GRANITE = register("granite", new Block(Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyBlock(Properties.of()));
    public static final Block ICE = register("ice", new Block(Properties.of()));
    public static final Block JIGSAW = register("jigsaw", new Block(Properties.of()));
    public static final Block KELP = register("kelp", new KelpBlock(Properties.of().noCollision()));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(Properties.of().noCollision()));
    /**
     * LAVA and WATER are plain Blocks here; the game's are LiquidBlock instances, whose states
     * carry a level from 0 to 15.
     */
    public static final Block LAVA = register("lava", new Block(Properties.of().liquid(Fluids.LAVA.defaultFluidState())));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of()));
    public static final Block MYCELIUM = register("mycelium", new SnowyBlock(Properties.of()));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(Properties.of()));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Properties.of()));
    public static final Block SCULK = register("sculk", new SculkBlock(Properties.of()));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", new Block(Properties.of()));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(Properties.of()));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new SculkShriekerBlock(Properties.of()));
    public static final Block SCULK_VEIN = register("sculk_vein", new SculkVeinBlock(Properties.of().noCollision()));
    public static final Block SEAGRASS = register("seagrass", new Block(Properties.of().noCollision().replaceable()));
    public static final Block SNOW = register("snow", new Block(Properties.of().noCollision()));
    public static final Block SPAWNER = register("spawner", new Block(Properties.of()));
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new TallSeagrassBlock(Properties.of().noCollision().replaceable()));
    public static final Block TUFF = register("tuff", new Block(Properties.of()));
    public static final Block VINE = register("vine", new Block(Properties.of().noCollision().replaceable()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().air()));
    public static final Block WATER = register("water", new Block(Properties.of().liquid(Fluids.WATER.defaultFluidState())));

    private Blocks() {}

    private static <T extends Block> T register(String name, T block) {
        block.bindHolder(((MappedRegistry<Block>) BuiltInRegistries.BLOCK)
            .register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block));
        return block;
    }
}
