// Stand-in for blaze3d's RenderSystem: keeps the render state the mod saves and restores (shader,
// bound textures); the depth test, culling and blending switches change nothing. Nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] SHADER_TEXTURES = new int[12];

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

    /**
     * Empty here, unlike Minecraft, whose RenderSystem passes each of these switches to
     * GlStateManager.
     */
    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
