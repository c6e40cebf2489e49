package dev.milemex.generatoraccelerator2.beardifier;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Pure geometry of the beardifier terrain-adaptation passes: the {@link TerrainAdjustment} codes,
 * each contributing piece's footprint box (horizontal margin 6 for BURY, 12 otherwise) and the
 * jigsaw junctions' +-12 boxes.
 */
public final class BeardBounds {
	private BeardBounds() {
	}

	/** Terrain adjustment codes. */
	public static final int NONE = 0;
	public static final int BURY = 1;
	public static final int BEARD_THIN = 2;
	public static final int BEARD_BOX = 3;
	public static final int ENCAPSULATE = 4;
	public static final int UNKNOWN = -1;

	/** Bound for {@link #sane}: coordinates must sit well inside int range. */
	public static final int COORD_LIMIT = 1 << 29;

	/** Map a concrete TerrainAdjustment to a code; UNKNOWN = not a known vanilla constant. */
	public static int code(TerrainAdjustment adjustment) {
		if (adjustment == TerrainAdjustment.NONE) {
			return NONE;
		}
		if (adjustment == TerrainAdjustment.BURY) {
			return BURY;
		}
		if (adjustment == TerrainAdjustment.BEARD_THIN) {
			return BEARD_THIN;
		}
		if (adjustment == TerrainAdjustment.BEARD_BOX) {
			return BEARD_BOX;
		}
		if (adjustment == TerrainAdjustment.ENCAPSULATE) {
			return ENCAPSULATE;
		}
		return UNKNOWN;
	}

	/** The range a coordinate must sit inside. */
	public static boolean sane(int v) {
		// Keeps coordinates far enough from the int limits that the +-12 padding leaves room.
		return v > -COORD_LIMIT && v < COORD_LIMIT;
	}

	/**
	 * Compute one piece's footprint box into {@code out} at the base index.
	 * @param groundLevelDelta added to the box min y.
	 */
	public static void piece(BoundingBox box, int code, int groundLevelDelta, int[] out, int at) {
		// The arithmetic runs in long and is clamped, so values near the int limits saturate
		// rather than wrap.
		long k1 = (long) box.minY() + groundLevelDelta;
		long y0;
		long y1;
		// BURY widens the box by 6 blocks horizontally; every other kind widens it by 12.
		int xz = code == BURY ? 6 : 12;
		switch (code) {
			// Example: minY 64 and groundLevelDelta 1 give k1 = 65 and a y range of 53..77.
			case BURY, BEARD_THIN -> {
				y0 = k1 - 12;
				y1 = k1 + 12;
			}
			case BEARD_BOX -> {
				y0 = k1 - 12;
				y1 = box.maxY() + 12L;
			}
			// ENCAPSULATE ignores groundLevelDelta and pads the whole box by 12.
			case ENCAPSULATE -> {
				y0 = box.minY() - 12L;
				y1 = box.maxY() + 12L;
			}
			// NONE and UNKNOWN have no footprint; callers must filter them out before calling.
			default -> throw new IllegalArgumentException("adjustment code " + code);
		}
		out[at] = clamp((long) box.minX() - xz);
		out[at + 1] = clamp((long) box.maxX() + xz);
		out[at + 2] = clamp(y0);
		out[at + 3] = clamp(y1);
		out[at + 4] = clamp((long) box.minZ() - xz);
		out[at + 5] = clamp((long) box.maxZ() + xz);
	}

	public static void junction(JigsawJunction junction, int[] out, int at) {
		out[at] = clamp(junction.getSourceX() - 12L);
		out[at + 1] = clamp(junction.getSourceX() + 12L);
		out[at + 2] = clamp(junction.getSourceGroundY() - 12L);
		out[at + 3] = clamp(junction.getSourceGroundY() + 12L);
		out[at + 4] = clamp(junction.getSourceZ() - 12L);
		out[at + 5] = clamp(junction.getSourceZ() + 12L);
	}

	private static int clamp(long v) {
		// Saturates into int range, e.g. MAX_VALUE + 12 becomes MAX_VALUE.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
	}
}
