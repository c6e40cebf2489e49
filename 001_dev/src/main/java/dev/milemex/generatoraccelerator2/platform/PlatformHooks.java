package dev.milemex.generatoraccelerator2.platform;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Static front for the loader's Service. Each method only forwards, so results, nulls and
 * exceptions are whatever the loaded implementation gives.
 */
public final class PlatformHooks {
    /**
     * Loaded separately from Platform's service, so a platform module must provide both. Without a
     * provider, this class fails to initialize and every call throws a LinkageError.
     */
    private static final Service SERVICE = Platform.load(Service.class);

    private PlatformHooks() {}

    public static boolean mayEmitLight(BlockState state) {
        return SERVICE.mayEmitLight(state);
    }

    public static boolean positionalLightEmission(Class<?> blockClass) {
        return SERVICE.positionalLightEmission(blockClass);
    }

    /**
     * The result can depend on level and pos as well as the state. See positionalLightEmission.
     */
    public static int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return SERVICE.lightEmission(state, level, pos);
    }

    public static boolean plainBlockSearch(Class<? extends ChunkAccess> chunkClass) {
        return SERVICE.plainBlockSearch(chunkClass);
    }

    public static EntityType<?> randomMonsterRoomMob(RandomSource random) {
        return SERVICE.randomMonsterRoomMob(random);
    }

    public static boolean isEmpty(BlockState state) {
        return SERVICE.isEmpty(state);
    }

    public static Biome.ClimateSettings climateSettings(Biome biome) {
        return SERVICE.climateSettings(biome);
    }

    /** @see Service#processTemplateBlock */
    @Nullable
    public static StructureTemplate.StructureBlockInfo processTemplateBlock(
            StructureProcessor processor, LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo raw,
            StructureTemplate.StructureBlockInfo placed,
            StructurePlaceSettings settings, @Nullable StructureTemplate template) {
        // Returns null when the service returns null. The template may be null as well.
        return SERVICE.processTemplateBlock(processor, level, offset, pivot, raw, placed,
                settings, template);
    }

    /**
     * The per loader reads of state GA2 branches on.
     */
    public interface Service {
        /**
         * Whether this state may emit light at all, as the loader decides it.
         */
        boolean mayEmitLight(BlockState state);

        /**
         * Whether blocks of this class may emit light that depends on their position.
         */
        boolean positionalLightEmission(Class<?> blockClass);

        /**
         * The light a block state emits at {@code pos}.
         */
        int lightEmission(BlockState state, BlockGetter level, BlockPos pos);

        /**
         * Whether chunks of this class allow a plain block search.
         */
        boolean plainBlockSearch(Class<? extends ChunkAccess> chunkClass);

        /**
         * The mob type for a monster room spawner.
         */
        EntityType<?> randomMonsterRoomMob(RandomSource random);

        /**
         * Whether the state counts as empty.
         */
        boolean isEmpty(BlockState state);

        /**
         * The biome's climate settings.
         */
        Biome.ClimateSettings climateSettings(Biome biome);

        /**
         * Runs the processor on one template block the way the loader does;
         * may return {@code null}.
         */
        @Nullable
        StructureTemplate.StructureBlockInfo processTemplateBlock(
                StructureProcessor processor, LevelReader level, BlockPos offset, BlockPos pivot,
                StructureTemplate.StructureBlockInfo raw,
                StructureTemplate.StructureBlockInfo placed,
                StructurePlaceSettings settings, @Nullable StructureTemplate template);
    }
}
