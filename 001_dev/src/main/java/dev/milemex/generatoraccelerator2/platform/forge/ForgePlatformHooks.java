package dev.milemex.generatoraccelerator2.platform.forge;

import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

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
import net.minecraftforge.common.DungeonHooks;
import net.minecraftforge.common.extensions.IForgeBlock;

/** Forge's answers, through Forge's own API and reflective checks for overrides. */
public final class ForgePlatformHooks implements PlatformHooks.Service {

    /** Answered by asking the state's positional getter at the origin of an empty getter, Forge's own test. */
    @Override public boolean mayEmitLight(BlockState state) {
        // Asks at the origin in place of a real position, so a block whose light depends on its
        // position may be judged by the light it gives at the origin.
        return state.getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) != 0;
    }

    /** Vanilla's air check, which Forge keeps. */
    @Override public boolean isEmpty(BlockState state) {
        return state.isAir();
    }

    /** {@code IForgeBlock}.getLightEmission(BlockState, BlockGetter, BlockPos). */
    @Override public boolean positionalLightEmission(Class<?> blockClass) {
        try {
            // getMethod also finds inherited and interface default methods, so the declaring class
            // shows which type supplies the implementation actually used.
            Method m = blockClass.getMethod("getLightEmission",
                    BlockState.class, BlockGetter.class, BlockPos.class);
            // An overrider may answer per position; only the interface's default is known not to.
            return m.getDeclaringClass() != IForgeBlock.class;
        } catch (NoSuchMethodException | LinkageError e) {
            // If the method cannot be found or linked, the block is treated as a possible
            // positional emitter, the cautious answer.
            return true;
        }
    }

    @Override public int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getLightEmission(level, pos);
    }

    /** {@code ChunkAccess}.findBlocks(BiPredicate, BiConsumer). */
    @Override public boolean plainBlockSearch(Class<? extends ChunkAccess> chunkClass) {
        try {
            // Any override, even one in a subclass of another chunk type, makes this false.
            Method m = chunkClass.getMethod("findBlocks", BiPredicate.class, BiConsumer.class);
            // Declared on ChunkAccess itself means the chunk class has not overridden it.
            return m.getDeclaringClass() == ChunkAccess.class;
        } catch (NoSuchMethodException | LinkageError e) {
            // On lookup failure the search counts as not plain, the cautious answer.
            return false;
        }
    }

    /** Forge's DungeonHooks list. */
    @Override public EntityType<?> randomMonsterRoomMob(RandomSource random) {
        return DungeonHooks.getRandomDungeonMob(random);
    }

    /** getModifiedClimateSettings, the hook Forge added. */
    @Override public Biome.ClimateSettings climateSettings(Biome biome) {
        return biome.getModifiedClimateSettings();
    }

    @Override public StructureTemplate.StructureBlockInfo processTemplateBlock(StructureProcessor processor,
            LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo rawBlock, StructureTemplate.StructureBlockInfo currentBlock,
            StructurePlaceSettings settings, StructureTemplate template) {
        // The block infos are passed as they are; what to do with a null return is left to the
        // caller.
        return processor.process(level, offset, pos, rawBlock, currentBlock, settings, template);
    }
}
