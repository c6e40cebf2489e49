// Stand-in for Minecraft's NetherFossilStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class NetherFossilStructure extends Structure {
    public final HeightProvider height;

    public NetherFossilStructure(HeightProvider height) {
        this.height = height;
    }

    @Override
    public StructureType<?> type() {
        return StructureType.NETHER_FOSSIL;
    }

    /**
     * A point in the chunk: x, then z, then the height drawn from the context's random; none when the
     * height is at or below the sea. The walk down to a floor is not modeled.
     */
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();
        WorldgenRandom random = context.random();
        int x = chunkPos.getMinBlockX() + random.nextInt(16);
        int z = chunkPos.getMinBlockZ() + random.nextInt(16);
        int y = height.sample(random, new WorldGenerationContext(context.chunkGenerator(), context.heightAccessor()));
        if (y <= context.chunkGenerator().getSeaLevel()) return Optional.empty();
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, y, z), builder -> {}));
    }
}
