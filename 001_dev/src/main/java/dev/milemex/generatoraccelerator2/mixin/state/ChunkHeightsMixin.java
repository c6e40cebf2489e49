package dev.milemex.generatoraccelerator2.mixin.state;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * The level's minimum Y and height, read once from the chunk's
 * {@link LevelHeightAccessor} and cached on the chunk.
 */
@Mixin(value = ChunkAccess.class, priority = 5000)
public abstract class ChunkHeightsMixin {

    @Shadow @Final protected LevelHeightAccessor levelHeightAccessor;

    /**
     * Min Y in the high 32 bits, height in the low 32 bits; 0 means not
     * computed yet (a real level never has height 0). Unsynchronised: a lost
     * write only means the values are read again.
     */
    @Unique
    private long ga2$heights;

    @Unique
    private long ga2$heights() {
        long heights = ga2$heights;
        if (heights == 0L) {
            // The height is masked to 32 bits so sign extension cannot spill into the min Y half.
            // Example: minY -64, height 384 packs to 0xFFFFFFC0_00000180.
            heights = (long) levelHeightAccessor.getMinY() << 32
                    | levelHeightAccessor.getHeight() & 0xFFFFFFFFL;
            ga2$heights = heights;
        }
        return heights;
    }

    /**
     * The lowest Y of the chunk.
     *
     * <p>Both values come from the same packed long, so they cannot disagree.
     */
    @Unique
    public int ga2$getMinY() {
        // An arithmetic shift keeps the sign of a negative min Y.
        return (int) (ga2$heights() >> 32);
    }

    /**
     * The height of the chunk in blocks.
     */
    @Unique
    public int ga2$getHeight() {
        // The cast keeps only the low 32 bits, which is the height.
        return (int) ga2$heights();
    }
}
