/*
 * Sends the border calls made by the world border command's center and size handlers through
 * wrappers. A BoundaryViolationException from any of them is rethrown as a Brigadier
 * CommandSyntaxException carrying the same message. Each wrapper still makes the original call
 * with unchanged arguments; only the failure type changes.
 */
package garsavex.mixin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import garsavex.worldgen.boundary.BoundaryViolationException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.WorldBorderCommand;
import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reports geographic boundary violations from world border changes as command errors.
 */
@Mixin(WorldBorderCommand.class)
public abstract class GeographicWorldBorderCommandMixin {
    @Redirect(
            method = "setCenter(Lnet/minecraft/commands/CommandSourceStack;Lnet/minecraft/world/phys/Vec2;)I",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/border/WorldBorder;setCenter(DD)V")
    )
    private static void garsavex$center(WorldBorder border, double x, double z)
            throws CommandSyntaxException {
        // The handler may declare the checked CommandSyntaxException because the command method it
        // sits in already throws that type.
        try {
            border.setCenter(x, z);
        } catch (BoundaryViolationException failure) {
            throw garsavex$syntax(failure);
        }
    }

    /**
     * The size handler has two call sites, an immediate resize and a timed lerp, so both are
     * redirected; without either redirect, that path's violation would propagate as a raw
     * BoundaryViolationException.
     */
    @Redirect(
            method = "setSize(Lnet/minecraft/commands/CommandSourceStack;DJ)I",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/border/WorldBorder;setSize(D)V")
    )
    private static void garsavex$size(WorldBorder border, double size)
            throws CommandSyntaxException {
        try {
            border.setSize(size);
        } catch (BoundaryViolationException failure) {
            throw garsavex$syntax(failure);
        }
    }

    @Redirect(
            method = "setSize(Lnet/minecraft/commands/CommandSourceStack;DJ)I",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/border/WorldBorder;lerpSizeBetween(DDJ)V")
    )
    private static void garsavex$lerp(WorldBorder border, double from, double to, long time)
            throws CommandSyntaxException {
        try {
            border.lerpSizeBetween(from, to, time);
        } catch (BoundaryViolationException failure) {
            throw garsavex$syntax(failure);
        }
    }

    /**
     * Builds a new single-use exception type for each failure, so the command error text is
     * exactly the violation's message.
     */
    @Unique
    private static CommandSyntaxException garsavex$syntax(BoundaryViolationException failure) {
        return new SimpleCommandExceptionType(Component.literal(failure.getMessage())).create();
    }
}
