// Stand-in for Minecraft's ShaderInstance: a loaded shader program, known by name.
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {
}
