// Stand-in for Minecraft's BlockState: only the members this project calls.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Writes a state as {Name, Properties} in NBT, and reads it back; only the NBT format is held. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            // Only NBT compound tags decode here, unlike Minecraft's codec, which reads a state
            // from any DynamicOps format.
            if (ops != NbtOps.INSTANCE || !(input instanceof CompoundTag tag))
                return DataResult.error(() -> "Not a block state tag: " + input);
            Block block = tag.getString("Name").map(n -> BuiltInRegistries.BLOCK.getValue(Identifier.parse(n))).orElse(null);
            if (block == null) return DataResult.error(() -> "Unknown block: " + tag.get("Name"));
            BlockState state = block.defaultBlockState();
            CompoundTag props = tag.getCompound("Properties").orElse(null);
            if (props != null) {
                for (String key : props.keySet()) {
                    Property<?> p = block.getStateDefinition().getProperty(key);
                    String value = props.getString(key).orElse(null);
                    if (p != null && value != null) state = withValue(state, p, value);
                }
            }
            return DataResult.success(Pair.of(state, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(BlockState state, DynamicOps<T> ops, T prefix) {
            // Encoding fails for any ops but NbtOps here, while Minecraft's codec writes to any
            // DynamicOps format.
            if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "Only NBT is held by this stand-in");
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            if (!state.getValues().isEmpty()) {
                CompoundTag props = new CompoundTag();
                state.getValues().forEach((p, v) -> props.putString(p.getName(), name(p, v)));
                tag.put("Properties", props);
            }
            @SuppressWarnings("unchecked") T out = (T) tag;
            return DataResult.success(out);
        }
    };

    private static <V extends Comparable<V>> BlockState withValue(BlockState state, Property<V> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }

    private static <V extends Comparable<V>> String name(Property<V> p, Comparable<?> v) {
        return p.getName(p.getValueClass().cast(v));
    }

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    @Override
    protected BlockState asState() { return this; }
}
