package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.state.StateFlags;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Block-category tallies matching a section's four block counters, derived from {@link StateFlags}.
 */
public final class SectionCounts {

  public int nonEmpty;
  public int ticking;
  public int fluids;
  public int tickingFluids;

  /**
   * Counts {@code count} blocks of {@code state}; states without the non-empty flag count toward
   * nothing.
   */
  public void add(BlockState state, int count) {
    int f = StateFlags.of(state);
    // Bit 2 marks non-empty. Bits 4, 8 and 0x10 feed the ticking, fluid and ticking-fluid tallies.
    // A ticking fluid is only counted when the fluid bit is set.
    if ((f & StateFlags.NON_EMPTY) == 0) {
      return;
    }
    nonEmpty += count;
    if ((f & StateFlags.TICKING) != 0) {
      ticking += count;
    }
    if ((f & StateFlags.FLUID) != 0) {
      fluids += count;
      if ((f & StateFlags.FLUID_TICKING) != 0) {
        tickingFluids += count;
      }
    }
  }

  public void clear() {
    nonEmpty = 0;
    ticking = 0;
    fluids = 0;
    tickingFluids = 0;
  }

  public void addTo(LevelChunkSection section) {
    // Adds to the existing counters, so clear() is needed between sections.
    section.nonEmptyBlockCount += nonEmpty;
    section.tickingBlockCount += ticking;
    section.fluidCount += fluids;
    section.tickingFluidCount += tickingFluids;
  }

  /** Overwrites the section's own counters. */
  public void setOn(LevelChunkSection section) {
    // Narrowed to short. A single section holds at most 4096 blocks, so one section's tallies fit.
    section.nonEmptyBlockCount = (short) nonEmpty;
    section.tickingBlockCount = (short) ticking;
    section.fluidCount = (short) fluids;
    section.tickingFluidCount = (short) tickingFluids;
  }

  /** Equality over all four counters. */
  public boolean matches(LevelChunkSection section) {
    // The short fields widen to int for the comparison.
    return nonEmpty == section.nonEmptyBlockCount
        && ticking == section.tickingBlockCount
        && fluids == section.fluidCount
        && tickingFluids == section.tickingFluidCount;
  }

  /** The section's four counters, formatted like {@link #toString()}. */
  public static String of(LevelChunkSection section) {
    return section.nonEmptyBlockCount + "/" + section.tickingBlockCount
        + "/" + section.fluidCount + "/" + section.tickingFluidCount;
  }

  @Override
  public String toString() {
    return nonEmpty + "/" + ticking + "/" + fluids + "/" + tickingFluids;
  }

}
