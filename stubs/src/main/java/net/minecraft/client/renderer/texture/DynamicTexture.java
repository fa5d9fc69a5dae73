// Stand-in for Minecraft's DynamicTexture: a texture made from an image, with a texture id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.atomic.AtomicInteger;

public class DynamicTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * Ids come from a counter starting at 1, and no GL texture is made or uploaded, unlike
     * Minecraft's DynamicTexture.
     */
    private final int id = NEXT_ID.getAndIncrement();
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public int getId() {
        return id;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
