// Stand-in for blaze3d's ByteBufferBuilder: builds vertex data in native memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    /** A finished block of bytes. */
    public class Result {
    }
}
