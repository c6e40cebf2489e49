// Stand-in for Minecraft's Fluid: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private final FluidState defaultFluidState;
    /**
     * Null until Fluids registers the fluid, so is(tag) gives false before then; Minecraft makes
     * this holder in the fluid's constructor.
     */
    Holder.Reference<Fluid> holder;

    protected Fluid() {
        // Built with no properties, so each fluid has one state; Minecraft's flowing fluids carry
        // level and falling properties.
        this.stateDefinition = new StateDefinition.Builder<Fluid, FluidState>(this).create(FluidState::new);
        this.defaultFluidState = stateDefinition.any();
    }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    /** Ticks between two flow updates. */
    public int getTickDelay(LevelReader level) { return 5; }

    protected boolean isEmpty() { return false; }

    protected boolean isRandomlyTicking() { return false; }

    protected abstract boolean isSource(FluidState state);

    protected abstract int getAmount(FluidState state);

    protected abstract BlockState createLegacyBlock(FluidState state);

    public boolean is(TagKey<Fluid> tag) { return holder != null && holder.is(tag); }

    /** The registry entry of this fluid; set when the fluid is registered. */
    public Holder.Reference<Fluid> builtInRegistryHolder() { return holder; }

    @Override
    public String toString() { return "Fluid{" + (holder == null ? "unregistered" : holder.key().identifier()) + "}"; }
}
