// Stand-in for blaze3d's RenderSystem: keeps the render state the mod saves and restores (shader,
// bound textures, depth test, culling, blending). Nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean blend;

    private RenderSystem() {
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static int getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void setShaderTexture(int unit, int texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static boolean isCullEnabled() {
        return cull;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }
}
