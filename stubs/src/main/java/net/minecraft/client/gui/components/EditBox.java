// Stand-in for Minecraft's EditBox: a one-line text field with a length limit.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /** Longer text is cut to the limit; the responder hears the new value. */
    public void setValue(String text) {
        // Unlike Minecraft's EditBox, no text filter is checked here, and there is no cursor or
        // selection to move.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }
}
