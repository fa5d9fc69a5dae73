// Stand-in for brigadier's CommandDispatcher: registers command trees, parses a typed line word by
// word against the nodes the source may use, and runs the command of the last node reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** The deepest point a parse reached: where it stopped, what it read, and why it stopped. */
    private record Parse<S>(StringReader reader, Map<String, Object> arguments, Command<S> command,
            CommandSyntaxException error) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    /**
     * Unread input fails with the node's own error when exactly one node explained the stop,
     * otherwise as an unknown command or argument; a line that ends on a node without a command is
     * incomplete.
     */
    public int execute(StringReader input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, input, source, new LinkedHashMap<>());
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.error() != null) throw parse.error();
            throw (reader.getCursor() == input.getCursor()
                    ? BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND
                    : BuiltInExceptions.DISPATCHER_UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        if (parse.command() == null) {
            // Brigadier itself reports a line that ends on a node without a command as an unknown
            // command; this stub throws its own incomplete-command error.
            throw BuiltInExceptions.DISPATCHER_INCOMPLETE_COMMAND.createWithContext(reader);
        }
        return parse.command().run(new CommandContext<>(source, parse.arguments()));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments) {
        Parse<S> best = null;
        CommandSyntaxException error = null;
        int errors = 0;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            Map<String, Object> read = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, read);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw BuiltInExceptions.DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException failure) {
                error = failure;
                errors++;
                continue;
            }
            Parse<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, read);
            } else {
                result = new Parse<>(reader, read, child.getCommand(), null);
            }
            if (!result.reader().canRead()) return result;
            // The stub keeps the partial parse that read furthest, whereas Brigadier sorts its
            // parses, preferring fully read input and then parses without errors.
            if (best == null || result.reader().getCursor() > best.reader().getCursor()) best = result;
        }
        if (best != null) return best;
        return new Parse<>(original, arguments, null, errors == 1 ? error : null);
    }
}
