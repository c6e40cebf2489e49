/*
 * Answers block-light, chunk-search, monster-room, emptiness, biome-climate and
 * structure-processor queries for shared code through NeoForge's extended versions of the vanilla
 * methods. Two methods use reflection to check whether a class overrides a default method, so
 * callers can tell when a plain path applies. The rest forward directly to NeoForge. No state is
 * held.
 */
package dev.milemex.generatoraccelerator2.platform.neoforge;

import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.common.MonsterRoomHooks;
import net.neoforged.neoforge.common.extensions.IBlockExtension;

/**
 * NeoForge implementation of {@link PlatformHooks}, backed by NeoForge's block extensions and hooks:
 *
 * <ul>
 *   <li>{@link IBlockExtension#getLightEmission(BlockState, BlockGetter, BlockPos)}: a block class overriding
 *       this overload may emit position-dependent light;</li>
 *   <li>{@code ChunkAccess#findBlocks}: a chunk class that does not override it uses the plain search;</li>
 *   <li>{@link MonsterRoomHooks#getRandomMonsterRoomMob}: the monster room spawner roll;</li>
 *   <li>{@link BlockState#isEmpty}: NeoForge's emptiness check.</li>
 * </ul>
 */
public final class NeoForgePlatformHooks implements PlatformHooks.Service {
    @Override
    public boolean mayEmitLight(final BlockState state) {
        // Probing with an empty getter at the origin catches light that is constant for the state.
        // States flagged for dynamic emission are counted without a probe, because their light can
        // depend on the world.
        return state.hasDynamicLightEmission() || state.getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) != 0;
    }

    @Override
    public boolean positionalLightEmission(final Class<?> blockClass) {
        try {
            // getMethod resolves the most specific public implementation, inherited ones included.
            // If that implementation is still declared on IBlockExtension, nothing in the
            // hierarchy overrides it, so emission cannot depend on position. Any override, or a
            // failed lookup, answers true.
            final Method m = blockClass.getMethod("getLightEmission", BlockState.class, BlockGetter.class, BlockPos.class);
            return m.getDeclaringClass() != IBlockExtension.class;
        } catch (NoSuchMethodException | LinkageError ignored) {
            return true;
        }
    }

    @Override
    public int lightEmission(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return state.getLightEmission(level, pos);
    }

    @Override
    public boolean plainBlockSearch(final Class<? extends ChunkAccess> chunkClass) {
        try {
            // Returns true only when ChunkAccess's own findBlocks is the resolved implementation.
            // An override in a subclass, or a lookup that fails, returns false.
            final Method m = chunkClass.getMethod("findBlocks", Predicate.class, BiPredicate.class, BiConsumer.class);
            return m.getDeclaringClass() == ChunkAccess.class;
        } catch (NoSuchMethodException | LinkageError ignored) {
            return false;
        }
    }

    @Override
    public EntityType<?> randomMonsterRoomMob(final RandomSource random) {
        // The roll is left to NeoForge's hook rather than done here.
        return MonsterRoomHooks.getRandomMonsterRoomMob(random);
    }

    @Override
    public boolean isEmpty(final BlockState state) {
        return state.isEmpty();
    }

    @Override
    public Biome.ClimateSettings climateSettings(final Biome biome) {
        // Climate is read from NeoForge's modifiable biome info instead of the biome directly.
        return biome.modifiableBiomeInfo().get().climateSettings();
    }

    @Override
    public StructureTemplate.StructureBlockInfo processTemplateBlock(StructureProcessor processor, LevelReader level, BlockPos offset, BlockPos pivot, StructureTemplate.StructureBlockInfo raw, StructureTemplate.StructureBlockInfo placed, StructurePlaceSettings settings, StructureTemplate template) {
        // Calls NeoForge's process overload, which also receives the raw block info and the
        // template along with the placed info.
        return processor.process(level, offset, pivot, raw, placed, settings, template);
    }
}
