package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Heightmap reads through the region's chunk cache when the {@code features.regionHeights} hook
 *  is allowed; otherwise through the vanilla chunk lookup. The rest of {@link Ga2Region} lives in
 *  {@link WorldGenRegionMixin}. */
@Mixin(value = WorldGenRegion.class, priority = 5000)
public abstract class WorldGenRegionHeightsMixin {

    /**
     * Looked up once per class load; allowed() is checked on each height read, so the hook can be
     * toggled at runtime.
     */
    @Unique
    private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("features.regionHeights");

    /** Vanilla body:
     *  {@code return getChunk(blockToSectionCoord(x), blockToSectionCoord(z)).getHeight(type, x & 15, z & 15) + 1;} */
    @Unique
    private int ga2$getHeight(Heightmap.Types type, int x, int z) {
        // The shift rounds down for negatives, so block x = -1 gives chunk -1, not 0.
        int cx = SectionPos.blockToSectionCoord(x);
        int cz = SectionPos.blockToSectionCoord(z);
        // Both lookups must return the same chunk for (cx, cz); the cache route skips the vanilla
        // lookup.
        ChunkAccess chunk = GA2$HOOK.allowed()
                ? ((Ga2Region) (Object) this).ga2$chunk(cx, cz)
                : ((WorldGenRegion) (Object) this).getChunk(cx, cz);
        // The & 15 is the local column inside the chunk (-1 maps to 15). The +1 matches vanilla's
        // result.
        return chunk.getHeight(type, x & 15, z & 15) + 1;
    }
}
