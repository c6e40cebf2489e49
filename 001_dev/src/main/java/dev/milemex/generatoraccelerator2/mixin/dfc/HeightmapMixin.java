package dev.milemex.generatoraccelerator2.mixin.dfc;

import dev.milemex.generatoraccelerator2.dfc.runtime.FillHeights;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two {@link Heightmap} changes:
 *
 * <p><b>{@code setHeight}/{@code getFirstAvailable}'s {@code chunk.getMinY()}</b> is redirected to the chunk's minY
 * captured once at construction.
 *
 * <p>The {@link FillHeights.Ga2Heightmap} interface exposes the heightmap's opaque predicate and lets callers write a
 * finished height.
 */
@Mixin(Heightmap.class)
public abstract class HeightmapMixin implements FillHeights.Ga2Heightmap {
    /**
     * Exposes the private heightmap fields so the interface methods below can use them.
     */
    @Shadow @Final private ChunkAccess chunk;
    @Shadow @Final private Predicate<BlockState> isOpaque;

    /** The chunk's minY, captured once at construction. */
    @Unique private int ga2$minY;

    /**
     * Shadow stub bound to the private setHeight; its body never runs.
     */
    @Shadow
    private void setHeight(int x, int z, int height) {
        throw new AssertionError();
    }

    @Override
    public Predicate<BlockState> ga2$isOpaque() {
        return this.isOpaque;
    }

    @Override
    public void ga2$setHeight(int x, int z, int height) {
        this.setHeight(x, z, height);
    }

    /**
     * At TAIL the constructor has finished, so the chunk's min Y is captured once and reused for
     * every later call.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$cacheMinY(ChunkAccess chunk, Heightmap.Types type, CallbackInfo ci) {
        this.ga2$minY = chunk.getMinY();
    }

    /**
     * Both target methods read the cached value instead of calling getMinY, so a chunk whose min Y
     * changes after construction would not be seen.
     */
    @Redirect(method = {"getFirstAvailable(I)I", "setHeight"},
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getMinY()I"))
    private int ga2$minY(ChunkAccess chunk) {
        return this.ga2$minY;
    }
}
