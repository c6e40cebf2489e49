/*
 * Intercepts the single Structure.generate call inside ChunkGenerator.tryGenerateStructure and
 * asks ModdedStructures for a monitor per structure. A null answer takes the plain path. A
 * non-null one makes every generate call holding that same object run one after another, while
 * unrelated structures stay parallel.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.structure.ModdedStructures;

import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Generates structure starts one at a time for structures that {@link ModdedStructures} assigns
 * a lock to; all others generate without locking.
 */
@Mixin(ChunkGenerator.class)
public abstract class ModdedStructureStartsMixin {

    /**
     * With require = 0, Mixin does not fail when this call site is not found; generation then runs
     * unwrapped.
     */
    @WrapOperation(
            method = "tryGenerateStructure",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/levelgen/structure/Structure;generate(Lnet/minecraft/core/RegistryAccess;"
                            + "Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/biome/BiomeSource;"
                            + "Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;J"
                            + "Lnet/minecraft/world/level/ChunkPos;ILnet/minecraft/world/level/LevelHeightAccessor;"
                            + "Ljava/util/function/Predicate;)Lnet/minecraft/world/level/levelgen/structure/StructureStart;"),
            require = 0)
    private StructureStart ga2$oneAtATime(Structure structure, RegistryAccess access,
                                      ChunkGenerator generator, BiomeSource biomes,
                                      RandomState random, StructureTemplateManager templates, long seed,
                                      ChunkPos pos, int references, LevelHeightAccessor heights,
                                      Predicate<Holder<Biome>> biomeTest,
                                      Operation<StructureStart> original) {
        // Looked up on every call. Structures that are given the same object share one queue, even
        // if they are different structures.
        Object lock = ModdedStructures.lock(structure);
        // Without a lock, the call has no synchronization overhead.
        if (lock == null) {
            // Every argument is forwarded unchanged, so the resulting StructureStart matches
            // unwrapped generation.
            return original.call(structure, access, generator, biomes, random, templates, seed,
                    pos, references, heights, biomeTest);
        }
        // The monitor covers the whole generate call. It is released when the start is returned or
        // an exception leaves the block.
        synchronized (lock) {
            // Same forwarding as the unlocked path; only the held monitor differs.
            return original.call(structure, access, generator, biomes, random, templates, seed,
                    pos, references, heights, biomeTest);
        }
    }
}
