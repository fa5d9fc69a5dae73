// Stand-in for brigadier's built-in errors: the dispatcher's and the number arguments' messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public final class BuiltInExceptions {
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage(
                    "Expected whitespace to end one argument, but found trailing data"));
    public static final SimpleCommandExceptionType DISPATCHER_INCOMPLETE_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));

    private BuiltInExceptions() {
    }

    /**
     * Brigadier has per-kind methods such as doubleTooLow() on
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS that return a two-argument type; here a new
     * one-argument type is built on each call.
     */
    public static DynamicCommandExceptionType tooLow(String kind, Object minimum) {
        return new DynamicCommandExceptionType(found ->
                new LiteralMessage(kind + " must not be less than " + minimum + ", found " + found));
    }

    public static DynamicCommandExceptionType tooHigh(String kind, Object maximum) {
        return new DynamicCommandExceptionType(found ->
                new LiteralMessage(kind + " must not be more than " + maximum + ", found " + found));
    }
}
