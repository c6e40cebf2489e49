// Stand-in for Minecraft's Structure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Consumer;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {

    public abstract StructureType<?> type();

    public record GenerationContext(ChunkGenerator chunkGenerator, WorldgenRandom random, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor) {
    }

    public record GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }
    }
}
