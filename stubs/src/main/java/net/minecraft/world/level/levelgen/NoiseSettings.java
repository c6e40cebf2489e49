// Stand-in for Minecraft's NoiseSettings: the noise grid's vertical range and cell size.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    /** These settings narrowed to the part of the y range that the level also covers. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinY());
        int max = Math.min(minY + height, level.getMinY() + level.getHeight());
        return new NoiseSettings(min, max - min, noiseSizeHorizontal, noiseSizeVertical);
    }

    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }

    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }
}
