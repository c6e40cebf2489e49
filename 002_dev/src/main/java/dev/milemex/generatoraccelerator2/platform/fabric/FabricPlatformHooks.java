/*
 * Gives the Fabric answers to the questions the shared code asks through PlatformHooks.Service.
 * Light is read straight from the block state, so emission never depends on level or position.
 * Structure processors are called with the plain processBlock signature, and the template argument
 * is dropped. Reflection checks whether a chunk class still uses ChunkAccess's own findBlocks.
 * Biome climate data is read through the BiomeClimateAccessor mixin.
 */
package dev.milemex.generatoraccelerator2.platform.fabric;

import dev.milemex.generatoraccelerator2.fabric.mixin.BiomeClimateAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * {@link PlatformHooks} implementation for the Fabric loader. Structure processors are
 * invoked directly, and light emission does not depend on position.
 */
public final class FabricPlatformHooks implements PlatformHooks.Service {

    @Override
    public boolean mayEmitLight(BlockState state) {
        // Any nonzero emission counts, which matches the value lightEmission returns below.
        return state.getLightEmission() != 0;
    }

    @Override
    public boolean positionalLightEmission(Class<?> blockClass) {
        // Always false, because lightEmission ignores level and pos for every block class.
        return false;
    }

    @Override
    public int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getLightEmission();
    }

    /**
     * Resolved once when the class loads. It holds the runtime name of findBlocks with the
     * (Predicate, BiConsumer) descriptor and is used for the reflective lookup below.
     */
    private static final String FIND_BLOCKS =
            Names.runtimeMethod("net/minecraft/world/level/chunk/ChunkAccess",
                    "findBlocks", "(Ljava/util/function/Predicate;Ljava/util/function/BiConsumer;)V");

    @Override
    public boolean plainBlockSearch(Class<? extends ChunkAccess> chunkClass) {
        try {
            // getMethod also finds inherited public methods. The declaring class is ChunkAccess
            // only when no class between chunkClass and ChunkAccess overrides findBlocks. A
            // missing method or a linkage failure gives false.
            return chunkClass.getMethod(FIND_BLOCKS, Predicate.class,
                    BiConsumer.class).getDeclaringClass() == ChunkAccess.class;
        } catch (NoSuchMethodException | LinkageError e) {
            return false;
        }
    }

    @Override
    public EntityType<?> randomMonsterRoomMob(RandomSource random) {
        // Picks one entry at random from the vanilla monster room mob list.
        return Util.getRandom(MonsterRoomFeature.MOBS, random);
    }

    @Override
    public boolean isEmpty(BlockState state) {
        // Only the three air blocks count as empty; any other state, including fluids, does not.
        return state.is(Blocks.AIR) || state.is(Blocks.VOID_AIR) || state.is(Blocks.CAVE_AIR);
    }

    @Override
    public Biome.ClimateSettings climateSettings(Biome biome) {
        // The cast works because the mixin adds this accessor interface to Biome.
        return ((BiomeClimateAccessor) biome).ga2$climateSettings();
    }

    @Override
    public StructureTemplate.StructureBlockInfo processTemplateBlock(
            StructureProcessor processor, LevelReader level, BlockPos templatePos,
            BlockPos pos, StructureTemplate.StructureBlockInfo unprocessed,
            StructureTemplate.StructureBlockInfo processed, StructurePlaceSettings settings,
            StructureTemplate template) {
        // The template is not passed on, because the processBlock overload called here takes no
        // template parameter.
        return processor.processBlock(level, templatePos, pos, unprocessed, processed, settings);
    }
}
