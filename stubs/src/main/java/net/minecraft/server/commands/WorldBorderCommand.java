// Stand-in for Minecraft's /worldborder command: center, set (at once or over time) and get.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec2;

public final class WorldBorderCommand {
    private static final SimpleCommandExceptionType ERROR_SAME_CENTER =
            new SimpleCommandExceptionType(new LiteralMessage("Nothing changed. The world border is already centered there"));
    private static final SimpleCommandExceptionType ERROR_SAME_SIZE =
            new SimpleCommandExceptionType(new LiteralMessage("Nothing changed. The world border is already that size"));
    private static final SimpleCommandExceptionType ERROR_TOO_BIG =
            new SimpleCommandExceptionType(new LiteralMessage("World border cannot be bigger than 59,999,968 blocks wide"));

    private WorldBorderCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only get, center and set are registered; the game's command also has add, damage and
        // warning, takes set's time as whole seconds, and rejects distances below 1 with its own
        // error, not through the argument range.
        dispatcher.register(Commands.literal("worldborder").requires(source -> source.hasPermission(2))
                .then(Commands.literal("get").executes(context -> getSize(context.getSource())))
                .then(Commands.literal("center")
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                        .executes(context -> setCenter(context.getSource(), new Vec2(
                                                (float) DoubleArgumentType.getDouble(context, "x"),
                                                (float) DoubleArgumentType.getDouble(context, "z")))))))
                .then(Commands.literal("set")
                        .then(Commands.argument("distance", DoubleArgumentType.doubleArg(1.0, 5.9999968E7))
                                .executes(context -> setSize(context.getSource(),
                                        DoubleArgumentType.getDouble(context, "distance"), 0L))
                                .then(Commands.argument("time", DoubleArgumentType.doubleArg(0.0))
                                        .executes(context -> setSize(context.getSource(),
                                                DoubleArgumentType.getDouble(context, "distance"),
                                                (long) (DoubleArgumentType.getDouble(context, "time") * 1000.0)))))));
    }

    private static int getSize(CommandSourceStack source) {
        double size = source.getServer().overworld().getWorldBorder().getSize();
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "The world border is currently %.0f block(s) wide", size)), false);
        return (int) Math.floor(size + 0.5);
    }

    private static int setCenter(CommandSourceStack source, Vec2 center) throws CommandSyntaxException {
        WorldBorder border = source.getServer().overworld().getWorldBorder();
        // The game also rejects a center farther than 29,999,984 blocks from the origin; no such
        // check is made here.
        if (border.getCenterX() == center.x && border.getCenterZ() == center.y) throw ERROR_SAME_CENTER.create();
        border.setCenter(center.x, center.y);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Set the center of the world border to %.2f, %.2f", center.x, center.y)), true);
        return 0;
    }

    /** A positive time in milliseconds grows or shrinks the border over that time. */
    private static int setSize(CommandSourceStack source, double size, long time) throws CommandSyntaxException {
        WorldBorder border = source.getServer().overworld().getWorldBorder();
        double current = border.getSize();
        if (current == size) throw ERROR_SAME_SIZE.create();
        if (size > 5.9999968E7) throw ERROR_TOO_BIG.create();
        if (time > 0L) {
            border.lerpSizeBetween(current, size, time);
        } else {
            border.setSize(size);
        }
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Set the world border to %.1f block(s) wide", size)), true);
        return (int) (size - current);
    }
}
