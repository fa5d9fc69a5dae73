// Stand-in for brigadier's DynamicCommandExceptionType: an error kind whose message names a value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

import java.util.function.Function;

public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object argument) {
        return new CommandSyntaxException(this, function.apply(argument), reader.getString(), reader.getCursor());
    }
}
