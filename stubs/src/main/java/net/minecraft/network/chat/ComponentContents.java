// Stand-in for Minecraft's ComponentContents: what a chat component says before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text shown for these contents. */
    String text();
}
