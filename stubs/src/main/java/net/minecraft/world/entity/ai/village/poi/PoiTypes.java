// Stand-in for Minecraft's PoiTypes: only the members this project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    /**
     * Never filled in this stub, so forState always gives empty, unlike Minecraft.
     */
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new ConcurrentHashMap<>();

    private PoiTypes() {}

    /** The point-of-interest type a block state belongs to, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) { return Optional.ofNullable(TYPE_BY_STATE.get(state)); }
}
