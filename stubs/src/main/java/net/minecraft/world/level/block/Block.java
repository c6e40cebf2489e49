// Stand-in for Minecraft's Block: only the members this project calls.
package net.minecraft.world.level.block;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** As NeoForge patches it, the block carries IBlockExtension's per-position methods. */
public class Block extends BlockBehaviour implements net.neoforged.neoforge.common.extensions.IBlockExtension {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    /**
     * Null until bindHolder runs at registration, unlike the game, where the holder exists from
     * construction.
     */
    private Holder.Reference<Block> holder;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
    }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    /** True if the shape fills the whole block. */
    public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
        return !net.minecraft.world.phys.shapes.Shapes.joinIsNotEmpty(net.minecraft.world.phys.shapes.Shapes.block(), shape,
                net.minecraft.world.phys.shapes.BooleanOp.NOT_SAME);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    /** Whether the block's shape can change without a state change; a plain block's cannot. */
    public boolean hasDynamicShape() { return false; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** The registry entry of this block; set when the block is registered. */
    public Holder.Reference<Block> builtInRegistryHolder() { return holder; }

    void bindHolder(Holder.Reference<Block> holder) {
        this.holder = holder;
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    /** Marks an int as a set of the UPDATE_ flags above. */
    @Retention(RetentionPolicy.CLASS)
    public @interface UpdateFlags {}

    @Override
    public String toString() { return "Block{" + (holder == null ? "unregistered" : holder.key().identifier()) + "}"; }
}
