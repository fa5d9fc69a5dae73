// Stand-in for blaze3d's MeshData: finished vertices, as x, y, z, u, v each.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, float[] vertices) implements AutoCloseable {
    public int vertexCount() {
        return vertices.length / 5;
    }

    @Override
    public void close() {
    }
}
