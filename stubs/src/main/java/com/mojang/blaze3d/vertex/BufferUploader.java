// Stand-in for blaze3d's BufferUploader: hands finished vertices to the shader; nothing is drawn.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
