// Stand-in for Minecraft's CompoundTag: named tags, only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    public static final TagType<CompoundTag> TYPE = new TagType<>() {
        @Override
        public CompoundTag load(DataInput in) throws IOException {
            CompoundTag tag = new CompoundTag();
            byte id;
            while ((id = in.readByte()) != TAG_END) {
                String name = in.readUTF();
                tag.put(name, NbtIo.typeOf(id).load(in));
            }
            return tag;
        }

        @Override public String getName() { return "COMPOUND"; }
    };

    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public void remove(String key) { tags.remove(key); }

    public Set<String> keySet() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    /**
     * Only an IntTag counts here; Minecraft also reads a byte, short or other numeric tag as an
     * int.
     */
    public Optional<Integer> getInt(String key) {
        return tags.get(key) instanceof IntTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    /**
     * Only a ByteTag counts here; Minecraft also converts any other numeric tag to a byte.
     */
    public Optional<Byte> getByte(String key) {
        return tags.get(key) instanceof ByteTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public byte getByteOr(String key, byte fallback) { return getByte(key).orElse(fallback); }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    /**
     * Hands the whole compound to visitRoot in one call, where Minecraft streams it to the visitor
     * entry by entry.
     */
    public void acceptAsRoot(StreamTagVisitor visitor) { visitor.visitRoot(this); }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public TagType<CompoundTag> getType() { return TYPE; }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> out = new HashMap<>();
        tags.forEach((k, v) -> out.put(k, v.copy()));
        return new CompoundTag(out);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : new LinkedHashMap<>(tags).entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() { return tags.toString(); }
}
