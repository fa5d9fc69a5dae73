// Stand-in for Minecraft's CommandSource: where command feedback goes (a player, the console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);

    /**
     * Both default to true here, while Minecraft's interface leaves them to each source.
     */
    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
