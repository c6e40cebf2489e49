package dev.milemex.generatoraccelerator2.features.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/** An environment scan that {@link PlacementPipeline} can run directly. */
public interface ScanPlacement {
	/** Returns whether the scan succeeded, moving {@code pos} in place to the found position. */
	boolean ga2$scan(WorldGenLevel level, BlockPos.MutableBlockPos pos);

	/** Whether the scan only reads. */
	boolean ga2$readsOnly();
}
