// Stand-in for Minecraft's Commands: the server's command dispatcher, the node builders, and
// running a typed line with its errors reported to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Registers the game's own commands that the mod changes (its mixins target them).
     */
    public Commands() {
        net.minecraft.server.commands.WorldBorderCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a line with or without its leading slash. A syntax error reports its message and then
     * where it stopped; any other failure reports a generic error. Returns the command's result, or 0.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException failure) {
            source.sendFailure(Component.literal(failure.getRawMessage().getString()));
            if (failure.getContext() != null) source.sendFailure(Component.literal(failure.getContext()));
            return 0;
        } catch (RuntimeException failure) {
            // The exception's toString is sent as text, while Minecraft sends a translated message
            // and puts the details in a hover.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: "
                    + failure));
            return 0;
        }
    }
}
