// Stand-in for Minecraft's ConfirmScreen: a question answered yes or no.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component yes;
    private final Component no;

    /**
     * The message is neither kept nor shown, while Minecraft's ConfirmScreen draws it below the
     * title.
     */
    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yes, button -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(no, button -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }
}
