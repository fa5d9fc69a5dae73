// Stand-in for brigadier's StringReader: a cursor over a typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        // Only an unquoted word is read, so a quoted "true" is rejected here, unlike brigadier's
        // readBoolean, which also accepts a quoted string.
        String value = readUnquotedString();
        if (value.isEmpty()) throw fail("Expected bool", start);
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        throw fail("Invalid bool, expected true or false but found '" + value + "'", start);
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw fail("Expected double", start);
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException invalid) {
            throw fail("Invalid double '" + number + "'", start);
        }
    }

    /** Resets the cursor to where the bad value started, so the error points at it. */
    private CommandSyntaxException fail(String message, int start) {
        cursor = start;
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(this);
    }
}
