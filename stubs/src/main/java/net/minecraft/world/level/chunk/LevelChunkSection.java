// Stand-in for Minecraft's LevelChunkSection: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A 16x16x16 cube of a chunk: its block states, its 4x4x4 biomes and the counts kept as states change. */
public class LevelChunkSection {
    public short nonEmptyBlockCount;
    public short tickingBlockCount;
    public short fluidCount;
    public short tickingFluidCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this.states = factory.createForBlockStates();
        this.biomes = factory.createForBiomes();
    }

    private LevelChunkSection(LevelChunkSection from) {
        this.nonEmptyBlockCount = from.nonEmptyBlockCount;
        this.tickingBlockCount = from.tickingBlockCount;
        this.fluidCount = from.fluidCount;
        this.tickingFluidCount = from.tickingFluidCount;
        this.states = from.states.copy();
        this.biomes = from.biomes instanceof PalettedContainer<Holder<Biome>> pc ? pc.copy() : from.biomes;
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public FluidState getFluidState(int x, int y, int z) { return states.get(x, y, z).getFluidState(); }

    public void acquire() { states.acquire(); }

    public void release() { states.release(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /** Sets the state and moves the counts from the old state to the new one. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        count(old, -1);
        count(state, 1);
        return old;
    }

    private void count(BlockState state, int delta) {
        if (state.isAir()) return;
        nonEmptyBlockCount += delta;
        if (state.isRandomlyTicking()) tickingBlockCount += delta;
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            fluidCount += delta;
            if (fluid.isRandomlyTicking()) tickingFluidCount += delta;
        }
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public boolean isRandomlyTicking() { return isRandomlyTickingBlocks() || isRandomlyTickingFluids(); }

    public boolean isRandomlyTickingBlocks() { return tickingBlockCount > 0; }

    public boolean isRandomlyTickingFluids() { return tickingFluidCount > 0; }

    /** Counts again from every state of the section. */
    public void recalcBlockCounts() {
        nonEmptyBlockCount = 0;
        tickingBlockCount = 0;
        fluidCount = 0;
        tickingFluidCount = 0;
        states.getAll(state -> count(state, 1));
    }

    public PalettedContainer<BlockState> getStates() { return states; }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }

    /** Sets the section's 4x4x4 biomes from the resolver, starting at the given quart coordinates. */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver,
                                    net.minecraft.world.level.biome.Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        // Writes into the existing container in place, so the cast fails unless biomes is a
        // PalettedContainer; Minecraft's version fills a fresh container from biomes.recreate()
        // and then swaps it in.
        PalettedContainer<Holder<Biome>> filled = (PalettedContainer<Holder<Biome>>) biomes;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    filled.getAndSetUnchecked(x, y, z, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
                }
            }
        }
    }

    /** The biome at quart coordinates within the section (0..3 each). */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) { return states.maybeHas(predicate); }

    /** The non-air count, then the block states, then the biomes. */
    public void write(net.minecraft.network.FriendlyByteBuf buf) {
        buf.writeShort(nonEmptyBlockCount);
        states.write(buf);
        biomes.write(buf);
    }

    public int getSerializedSize() { return 2 + states.getSerializedSize() + biomes.getSerializedSize(); }

    public LevelChunkSection copy() { return new LevelChunkSection(this); }
}
