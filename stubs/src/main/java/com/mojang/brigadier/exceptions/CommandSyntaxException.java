// Stand-in for brigadier's CommandSyntaxException: a command error with its message and, when
// known, the typed line and the position it points at.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // The type argument is dropped and no stack trace is kept, while brigadier stores the type
        // for getType and records traces unless ENABLE_COMMAND_STACK_TRACES is cleared.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the position and the text just before it when the line is known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() {
        return message;
    }

    /** Up to ten characters before the cursor, then the marker; null without a line. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int position = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (position > CONTEXT_AMOUNT) builder.append("...");
        builder.append(input, Math.max(0, position - CONTEXT_AMOUNT), position);
        return builder.append("<--[HERE]").toString();
    }
}
