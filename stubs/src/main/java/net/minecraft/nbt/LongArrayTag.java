// Stand-in for Minecraft's LongArrayTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    public static final TagType<LongArrayTag> TYPE = new TagType<>() {
        @Override
        public LongArrayTag load(DataInput in) throws IOException {
            long[] data = new long[in.readInt()];
            for (int i = 0; i < data.length; i++) data[i] = in.readLong();
            return new LongArrayTag(data);
        }

        @Override public String getName() { return "LONG[]"; }
    };

    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public TagType<LongArrayTag> getType() { return TYPE; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long l : data) out.writeLong(l);
    }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}
