// Stand-in for blaze3d's PoseStack: the current transform.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public record Pose(Matrix4f pose) {
    }

    /**
     * Always one identity pose here; Minecraft's returns the top of a stack.
     */
    public Pose last() {
        return pose;
    }
}
