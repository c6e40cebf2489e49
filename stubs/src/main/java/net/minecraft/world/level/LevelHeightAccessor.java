// Stand-in for Minecraft's LevelHeightAccessor: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;

/** The vertical extent of a level: its lowest block y and its height, and the sections they span. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default int getSectionsCount() { return getMaxSectionY() - getMinSectionY() + 1; }

    default int getMinSectionY() { return SectionPos.blockToSectionCoord(getMinY()); }

    default int getMaxSectionY() { return SectionPos.blockToSectionCoord(getMaxY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    default boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default int getSectionIndex(int y) { return getSectionIndexFromSectionY(SectionPos.blockToSectionCoord(y)); }

    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }

    default int getSectionYFromSectionIndex(int index) { return index + getMinSectionY(); }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int getHeight() { return height; }
            @Override public int getMinY() { return minY; }
        };
    }
}
