// Stand-in for Minecraft's Structure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {

    public abstract StructureType<?> type();

    /** Whether the biome at the stub's position is one the context accepts. */
    private static boolean isValidBiome(GenerationStub stub, GenerationContext context) {
        BlockPos pos = stub.position();
        return context.validBiome().test(context.chunkGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), context.randomState().sampler()));
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, WorldgenRandom random, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor, RandomState randomState, Predicate<Holder<Biome>> validBiome) {
        /** A context without climate or biome list: every biome is valid, and no biome can be sampled. */
        public GenerationContext(ChunkGenerator chunkGenerator, WorldgenRandom random, ChunkPos chunkPos,
                LevelHeightAccessor heightAccessor) {
            this(chunkGenerator, random, chunkPos, heightAccessor, null, biome -> true);
        }
    }

    public record GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }
    }
}
