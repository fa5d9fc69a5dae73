// Stand-in for blaze3d's BufferBuilder: collects transformed vertices until built.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    /**
     * Each vertex takes five floats, position then UV, whatever the format; blaze3d's builder
     * writes each vertex into a byte buffer laid out by its VertexFormat.
     */
    private float[] vertices = new float[0];
    private int count;

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f point = pose.transformPosition(x, y, z, new Vector3f());
        if (vertices.length < (count + 1) * 5) vertices = Arrays.copyOf(vertices, Math.max(20, vertices.length * 2));
        vertices[count * 5] = point.x;
        vertices[count * 5 + 1] = point.y;
        vertices[count * 5 + 2] = point.z;
        count++;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (count == 0) throw new IllegalStateException("Not building a vertex");
        vertices[count * 5 - 2] = u;
        vertices[count * 5 - 1] = v;
        return this;
    }

    /** Fails for an empty buffer or one that ends inside a shape. */
    public MeshData buildOrThrow() {
        if (count == 0 || count % mode.primitiveLength != 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, Arrays.copyOf(vertices, count * 5));
    }
}
