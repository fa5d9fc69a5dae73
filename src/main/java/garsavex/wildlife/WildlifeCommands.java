/*
 * Registers the /wildlife command. "enabled <bool>" stores the per-world geographic wildlife
 * setting, and "check <animal> [variant]" reports how GeographicSpawnPolicy judges that animal at
 * the caller's position. Both subcommands first pass available, which needs a supported Earth
 * Overworld and the tested Naturalist version. Handlers return 1 on success and 0 on refusal, so
 * commands that test the result can branch on it.
 */
package garsavex.wildlife;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class WildlifeCommands {

    private WildlifeCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack>
    command() {
        // Permission level 2 limits both subcommands to operators. check accepts an optional
        // variant id and passes null without it.
        return Commands.literal("wildlife")
            .requires(source ->
                source.hasPermission(2)
            )
            .then(Commands.literal("enabled")
                .then(Commands.argument(
                    "enabled",
                    BoolArgumentType.bool()
                ).executes(context ->
                    setEnabled(
                        context.getSource(),
                        BoolArgumentType
                            .getBool(
                                context,
                                "enabled"
                            )
                    )
                ))
            )
            .then(Commands.literal("check")
                .then(Commands.argument(
                    "animal",
                    ResourceLocationArgument.id()
                ).executes(context ->
                    check(
                        context.getSource(),
                        ResourceLocationArgument
                            .getId(
                                context,
                                "animal"
                            ),
                        null
                    )
                ).then(Commands.argument(
                    "variant",
                    ResourceLocationArgument.id()
                ).executes(context ->
                    check(
                        context.getSource(),
                        ResourceLocationArgument
                            .getId(
                                context,
                                "animal"
                            ),
                        ResourceLocationArgument
                            .getId(
                                context,
                                "variant"
                            )
                    )
                )))
            );
    }

    private static int setEnabled(
        net.minecraft.commands.CommandSourceStack source,
        boolean enabled
    ) {
        if (!available(source)) {
            return 0;
        }
        WildlifeWorldState.set(
            source.getLevel(),
            enabled
        );
        // The true flag also broadcasts the change to other operators. The message notes that only
        // later natural spawns are affected.
        source.sendSuccess(
            () -> Component.literal(
                "Geographic Naturalist animals "
                    + (enabled
                        ? "enabled" : "disabled")
                    + " in this world. The setting applies to future natural spawns."
            ),
            true
        );
        return 1;
    }

    private static boolean available(
        net.minecraft.commands.CommandSourceStack source
    ) {
        // The world is checked before the Naturalist version, so a caller outside an Earth
        // Overworld gets that message even when Naturalist is missing.
        if (GeographicSpawnPolicy.source(
            source.getLevel()
        ) == null) {
            source.sendFailure(
                Component.literal(
                    "Use this command in a supported Vanilla Earth Overworld."
                )
            );
            return false;
        }
        if (!NaturalistCompatibility.supported()) {
            source.sendFailure(
                Component.literal(
                    "Vanilla Earth requires Naturalist "
                        + NaturalistCompatibility.TESTED_VERSION
                        + " for geographic wildlife. Installed version: "
                        + NaturalistCompatibility
                            .installedVersion()
                            .orElse("absent") + "."
                )
            );
            return false;
        }
        return true;
    }

    private static int check(
        net.minecraft.commands.CommandSourceStack source,
        ResourceLocation animal,
        ResourceLocation variant
    ) {
        if (!available(source)) {
            return 0;
        }
        ServerLevel world =
            source.getLevel();
        // The caller's exact position is reduced to the block that contains it.
        BlockPos position =
            BlockPos.containing(
                source.getPosition()
            );

        var type =
            BuiltInRegistries.ENTITY_TYPE
                .getOptional(animal)
                .orElse(null);
        // The id must exist in the entity registry and use the naturalist namespace. A registered
        // type from another mod is therefore also reported as unknown.
        if (type == null
            || !animal.getNamespace()
                .equals("naturalist")) {
            source.sendFailure(Component.literal(
                "Unknown Naturalist animal "
                    + animal
            ));
            return 0;
        }
        // getChunkNow returns only an already loaded chunk. Requiring one keeps the check from
        // loading terrain, and habitat sampling likewise reads only available chunks.
        if (world.getChunkSource()
            .getChunkNow(
                position.getX() >> 4,
                position.getZ() >> 4
            ) == null) {
            source.sendFailure(
                Component.literal(
                    "The inspected chunk must already be loaded."
                )
            );
            return 0;
        }

        // Evaluation runs with habitat checks even when the world setting is off. The report shows
        // the setting separately as policy enabled or disabled, so results can be previewed before
        // enabling.
        var decision =
            GeographicSpawnPolicy.evaluate(
                world,
                animal.toString(),
                variant == null
                    ? null
                    : variant.toString(),
                position,
                true
            );
        // Locale.ROOT keeps the decimal separator fixed whatever the server locale, and the
        // coordinates show six decimals.
        source.sendSuccess(
            () -> Component.literal(
                String.format(
                    Locale.ROOT,
                    "%s%s at %.6f, %.6f | "
                        + "policy %s | range %s | habitat %s",
                    animal,
                    variant == null
                        ? "" : " variant " + variant,
                    decision.latitude(),
                    decision.longitude(),
                    GeographicSpawnPolicy
                            .applies(world)
                        ? "enabled" : "disabled",
                    decision.range(),
                    decision.habitat()
                )
            ),
            false
        );
        var biome =
            world.getBiome(position);
        var category =
            type.getCategory();
        // Compares by reference against the biome's spawn list for the type's own mob category,
        // which tells whether biome spawning lists this animal here at all.
        boolean listed =
            biome.value()
                .getMobSettings()
                .getMobs(category)
                .unwrap()
                .stream()
                .anyMatch(entry ->
                    entry.type == type
                );
        source.sendSuccess(
            () -> Component.literal(
                "Native biome list "
                    + (listed
                        ? "includes" : "does not include")
                    + " this animal. Caps, "
                    + "clearance and native spawn rules still apply."
            ),
            false
        );
        // The result reflects only the geographic decision, not the biome-list message above.
        return decision.allowed() ? 1 : 0;
    }
}
