// Stand-in for Minecraft's CommonComponents: shared button labels and the narration separator.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");

    private CommonComponents() {
    }
}
