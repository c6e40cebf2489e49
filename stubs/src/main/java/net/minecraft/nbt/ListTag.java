// Stand-in for Minecraft's ListTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    public static final TagType<ListTag> TYPE = new TagType<>() {
        @Override
        public ListTag load(DataInput in) throws IOException {
            byte type = in.readByte();
            int n = in.readInt();
            List<Tag> list = new ArrayList<>(Math.max(n, 0));
            for (int i = 0; i < n; i++) list.add(NbtIo.typeOf(type).load(in));
            return new ListTag(list, type);
        }

        @Override public String getName() { return "LIST"; }
    };

    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag tag) {
        if (type == TAG_END) type = tag.getId();
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        // The first tag added or set fixes the written type, and later tags are not checked
        // against it; Minecraft lists accept mixed tags and wrap them in compounds when written.
        if (type == TAG_END) type = tag.getId();
        list.add(i, tag);
    }

    @Override public Tag remove(int i) { return list.remove(i); }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    @Override public byte getId() { return TAG_LIST; }
    @Override public TagType<ListTag> getType() { return TYPE; }

    @Override
    public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
