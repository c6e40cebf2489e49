// Stand-in for Minecraft's Registry: only the members this project calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends IdMap<T>, HolderGetter<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(ResourceKey<T> key);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    boolean containsKey(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Holder<T> wrapAsHolder(T value);

    /** The entries' holders, numbered as the entries are. */
    default IdMap<Holder<T>> asHolderIdMap() {
        Registry<T> self = this;
        return new IdMap<>() {
            @Override public int getId(Holder<T> holder) { return self.getId(holder.value()); }
            @Override public Holder<T> byId(int id) { T v = self.byId(id); return v == null ? null : self.wrapAsHolder(v); }
            @Override public int size() { return self.size(); }
            @Override public java.util.Iterator<Holder<T>> iterator() { return java.util.stream.StreamSupport.stream(self.spliterator(), false).map(self::wrapAsHolder).iterator(); }
        };
    }

    /** Writes a holder as its key's text and reads it back; only the NBT format is held. */
    default Codec<Holder<T>> holderByNameCodec() {
        Registry<T> self = this;
        return new Codec<>() {
            @Override
            public <F> DataResult<Pair<Holder<T>, F>> decode(DynamicOps<F> ops, F input) {
                if (ops != NbtOps.INSTANCE || !(input instanceof StringTag s))
                    return DataResult.error(() -> "Not a name tag: " + input);
                return self.get(Identifier.parse(s.value())).<DataResult<Pair<Holder<T>, F>>>map(
                        h -> DataResult.success(Pair.of(h, ops.empty())))
                    .orElseGet(() -> DataResult.error(() -> "Unknown element: " + s.value()));
            }

            @Override
            public <F> DataResult<F> encode(Holder<T> holder, DynamicOps<F> ops, F prefix) {
                if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "Only NBT is held by this stand-in");
                // The prefix is ignored and the bare string is returned even when the prefix holds
                // data, whereas DataFixerUpper's primitive codecs merge into the prefix and fail
                // unless it is empty.
                return holder.unwrapKey().<DataResult<F>>map(k -> {
                    @SuppressWarnings("unchecked") F out = (F) StringTag.valueOf(k.identifier().toString());
                    return DataResult.success(out);
                }).orElseGet(() -> DataResult.error(() -> "Unregistered holder: " + holder));
            }
        };
    }
}
