// Stand-in for blaze3d's MeshData: a built mesh, ready to upload.
package com.mojang.blaze3d.vertex;

public class MeshData {
    /** The mesh's vertex and index counts and formats. */
    public record DrawState() {
    }
}
