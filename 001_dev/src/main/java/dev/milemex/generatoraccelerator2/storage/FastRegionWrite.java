/*
 * Encodes a chunk tag into a region-sector payload. `NbtIo` writes the tag into a per-thread
 * growable `Bytes` buffer. A per-thread `Deflater` then compresses those bytes into a per-thread
 * output array after 5 reserved bytes, and the length and compression id are filled in last. The
 * returned `ByteBuffer` wraps that per-thread array, so the next `encode` on the same thread
 * overwrites its contents. Arrays that grew past 1 MiB are swapped for small ones at the start of
 * the next call.
 */
package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Chunk serializer for region writes: writes the NBT into a reused per-thread
 * buffer ({@link Bytes}) and deflates it with a reused per-thread
 * {@link Deflater}. Buffers grown beyond {@link Buffers#KEEP} are replaced with
 * fresh small ones before the next write.
 */
public final class FastRegionWrite {
    private FastRegionWrite() {
    }

    /** Property flag {@code generatoraccelerator2.fastRegionWrite}; enabled unless set to "false". */
    public static boolean ENABLED = !"false".equals(
            System.getProperty("generatoraccelerator2.fastRegionWrite"));

    /** Raw read; use {@link #level()}. */
    public static int LEVEL = Integer.getInteger("generatoraccelerator2.compressionLevel", 0);

    /** Effective deflate level: property override, else runtime config, clamped to 1-9. */
    public static int level() {
        // For example, an override of 0 with config 12 gives 9, and config 0 gives 1.
        int v = LEVEL > 0 ? LEVEL : StorageConfig.compressionLevel();
        return Math.max(1, Math.min(9, v));
    }

    /** One buffer set per thread. */
    private static final ThreadLocal<Buffers> BUFFERS = ThreadLocal.withInitial(Buffers::new);

    public static boolean enabled() {
        return ENABLED && StorageConfig.fastRegionWrite() && HookTargets.allowed("storage.regionWrite");
    }

    /**
     * Builds the whole length-prefixed sector payload: a 4-byte big-endian length
     * (compression id byte + compressed body), the compression id byte, then the
     * compressed body.
     */
    public static ByteBuffer encode(CompoundTag data, int versionId) throws IOException {
        Buffers b = BUFFERS.get();
        // Shrinking happens before this write, so the check applies to sizes reached by the
        // previous one. Arrays grown during this call stay alive until the returned payload has
        // been used.
        b.shrink(); // drops oversized buffers kept from an earlier write
        // Only `count` is reset. Stale bytes past it are never read, because the deflater input is
        // bounded by `count`.
        b.nbt.reset();
        NbtIo.write(data, b.nbt);

        // A new `Deflater` is made only when the level changes. `reset` clears the previous
        // stream's state so the same instance can be reused.
        Deflater deflater = b.deflater(level());
        deflater.reset();
        deflater.setInput(b.nbt.buf, 0, b.nbt.count);
        deflater.finish();
        byte[] out = b.out;
        // Bytes 0–3 are reserved for the length and byte 4 for the compression id. Compressed
        // output starts at offset 5.
        int n = 5;
        while (!deflater.finished()) {
            // At least 4096 free bytes are kept before each `deflate` call by doubling the array.
            // The grown array is stored back in `b.out` so later writes reuse it.
            if (out.length - n < 4096) {
                out = b.out = java.util.Arrays.copyOf(out, out.length * 2);
            }
            n += deflater.deflate(out, n, out.length - n);
        }

        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        out[4] = (byte) versionId;
        ByteBuffer payload = ByteBuffer.wrap(out, 0, n);
        // The stored length excludes its own 4 bytes. A 1000-byte body gives n = 1005 and a length
        // of 1001. The absolute `putInt` writes big-endian, which is `ByteBuffer`'s default order.
        payload.putInt(0, n - 4);
        return payload;
    }

    private static final class Buffers {
        // One jumbo chunk must not ratchet every reused stage up forever.
        static final int KEEP = 1024 * 1024;
        final Bytes nbt = new Bytes(64 * 1024);
        Deflater deflater;
        /**
         * The level the current deflater was created with, used to detect when it must be
         * replaced.
         */
        int level;
        byte[] out = new byte[32 * 1024];

        Deflater deflater(int wanted) {
            if (this.deflater == null || this.level != wanted) {
                if (this.deflater != null) {
                    // `end` releases the old deflater's native resources before it is replaced.
                    this.deflater.end();
                }
                this.deflater = new Deflater(wanted);
                this.level = wanted;
            }
            return this.deflater;
        }

        void shrink() {
            if (this.out.length > KEEP) {
                this.out = new byte[32 * 1024];
            }
            if (this.nbt.buf.length > KEEP) {
                this.nbt.buf = new byte[64 * 1024];
            }
        }
    }

    /** Growable in-memory byte buffer implementing {@link DataOutput}. */
    static final class Bytes implements DataOutput {
        byte[] buf;
        /**
         * Valid bytes are `buf[0, count)`.
         */
        int count;

        Bytes(int size) {
            this.buf = new byte[size];
        }

        void reset() {
            this.count = 0;
        }

        private void ensure(int more) {
            if (this.buf.length - this.count < more) {
                // The buffer grows to the larger of double its length and the exact need. For
                // example, 64 KiB with count 60 KiB and 10 KiB more becomes 128 KiB.
                this.buf = java.util.Arrays.copyOf(this.buf, Math.max(this.buf.length * 2, this.count + more));
            }
        }

        @Override
        public void write(int b) {
            ensure(1);
            this.buf[this.count++] = (byte) b;
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            ensure(len);
            System.arraycopy(b, off, this.buf, this.count, len);
            this.count += len;
        }

        @Override
        public void writeBoolean(boolean v) {
            write(v ? 1 : 0);
        }

        @Override
        public void writeByte(int v) {
            write(v);
        }

        @Override
        public void writeShort(int v) {
            ensure(2);
            // Big-endian order, matching `java.io.DataOutputStream`.
            this.buf[this.count] = (byte) (v >>> 8);
            this.buf[this.count + 1] = (byte) v;
            this.count += 2;
        }

        @Override
        public void writeChar(int v) {
            writeShort(v);
        }

        @Override
        public void writeInt(int v) {
            ensure(4);
            this.buf[this.count] = (byte) (v >>> 24);
            this.buf[this.count + 1] = (byte) (v >>> 16);
            this.buf[this.count + 2] = (byte) (v >>> 8);
            this.buf[this.count + 3] = (byte) v;
            this.count += 4;
        }

        @Override
        public void writeLong(long v) {
            ensure(8);
            for (int i = 0; i < 8; i++) {
                this.buf[this.count + i] = (byte) (v >>> (56 - 8 * i));
            }
            this.count += 8;
        }

        @Override
        public void writeFloat(float v) {
            writeInt(Float.floatToIntBits(v));
        }

        @Override
        public void writeDouble(double v) {
            writeLong(Double.doubleToLongBits(v));
        }

        @Override
        public void writeBytes(String s) {
            int len = s.length();
            ensure(len);
            for (int i = 0; i < len; i++) {
                // Only the low 8 bits of each char are kept.
                this.buf[this.count++] = (byte) s.charAt(i);
            }
        }

        @Override
        public void writeChars(String s) {
            int len = s.length();
            ensure(2 * len);
            for (int i = 0; i < len; i++) {
                int c = s.charAt(i);
                this.buf[this.count++] = (byte) (c >>> 8);
                this.buf[this.count++] = (byte) c;
            }
        }

        @Override
        public void writeUTF(String s) throws IOException {
            // Same modified UTF-8 encoding as java.io.DataOutputStream, with an ASCII fast path.
            int strlen = s.length();
            // The fast path is tried only when the char count fits the 16-bit length prefix.
            // `ensure(strlen + 2)` is enough because ASCII takes one byte per char.
            if (strlen <= 0xFFFF) {
                ensure(strlen + 2);
                byte[] b = this.buf;
                int p = this.count + 2;
                int i = 0;
                for (; i < strlen; i++) {
                    char c = s.charAt(i);
                    // NUL is excluded because modified UTF-8 writes it as two bytes.
                    if (c >= 0x80 || c == 0) {
                        break;
                    }
                    b[p + i] = (byte) c;
                }
                // All chars were ASCII, so the prefix is filled in and `count` advanced. On a
                // break, `count` is unchanged and the slow path overwrites the bytes already
                // copied.
                if (i == strlen) {
                    b[this.count] = (byte) (strlen >>> 8);
                    b[this.count + 1] = (byte) strlen;
                    this.count = p + strlen;
                    return;
                }
            }
            int utflen = strlen;
            for (int i = 0; i < strlen; i++) {
                int c = s.charAt(i);
                if (c >= 0x80 || c == 0) {
                    // Chars from 0x800 up take 3 bytes, and 0x80–0x7FF and NUL take 2.
                    utflen += (c >= 0x800) ? 2 : 1;
                }
            }
            // `utflen < strlen` can only mean the int count overflowed.
            if (utflen > 0xFFFF || utflen < strlen) {
                throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
            }
            ensure(utflen + 2);
            this.buf[this.count++] = (byte) (utflen >>> 8);
            this.buf[this.count++] = (byte) utflen;
            for (int i = 0; i < strlen; i++) {
                int c = s.charAt(i);
                if (c < 0x80 && c != 0) {
                    this.buf[this.count++] = (byte) c;
                } else if (c >= 0x800) {
                    this.buf[this.count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                    this.buf[this.count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                    this.buf[this.count++] = (byte) (0x80 | (c & 0x3F));
                } else {
                    // This two-byte form also covers NUL: 0 is written as 0xC0 0x80.
                    this.buf[this.count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                    this.buf[this.count++] = (byte) (0x80 | (c & 0x3F));
                }
            }
        }
    }
}
