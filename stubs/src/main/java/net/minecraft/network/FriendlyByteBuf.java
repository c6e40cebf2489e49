// Stand-in for Minecraft's FriendlyByteBuf: only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Writes the game's wire forms (VarInts, fixed-size long arrays) into a netty buffer. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** Bytes a VarInt of the value takes: 7 bits per byte. */
    public static int getVarIntSize(int value) {
        for (int bytes = 1; bytes < 5; bytes++) {
            if ((value & -1 << bytes * 7) == 0) return bytes;
        }
        return 5;
    }

    public FriendlyByteBuf writerIndex(int index) {
        source.writerIndex(index);
        return this;
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeShort(int value) {
        source.writeShort(value);
        return this;
    }

    /** Low 7 bits first, the high bit set on every byte but the last. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** Reads what writeVarInt wrote. */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
            if (shift >= 28) throw new RuntimeException("VarInt too big");
        }
    }

    /** The longs without a length: the reader knows how many to expect. */
    public FriendlyByteBuf writeFixedSizeLongArray(long[] values) {
        for (long v : values) source.writeLong(v);
        return this;
    }
}
