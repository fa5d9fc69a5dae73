// Stand-in for blaze3d's VertexConsumer: sets attributes of the vertex just added.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer setUv(float u, float v);
}
