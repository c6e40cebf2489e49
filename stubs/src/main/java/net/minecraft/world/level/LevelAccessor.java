// Stand-in for Minecraft's LevelAccessor: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.util.RandomSource;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess, LevelWriter {
    RandomSource getRandom();
}
