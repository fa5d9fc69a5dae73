// Stand-in for Minecraft's PlacementModifierType: the kinds of placement modifiers, by id (only the
// ones the mod names).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Map;

public interface PlacementModifierType<P extends PlacementModifier> {
    PlacementModifierType<RarityFilter> RARITY_FILTER = () -> RarityFilter.CODEC;
    PlacementModifierType<InSquarePlacement> IN_SQUARE = () -> InSquarePlacement.CODEC;

    /**
     * Encoding a type not in BY_ID throws here, where Minecraft's registry codec returns an error
     * result.
     */
    Codec<PlacementModifierType<?>> CODEC = Codec.STRING.comapFlatMap(id -> {
        PlacementModifierType<?> type = Ids.BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        return type == null ? DataResult.error(() -> "Unknown placement modifier " + id) : DataResult.success(type);
    }, type -> Ids.BY_ID.entrySet().stream().filter(e -> e.getValue() == type).findFirst().orElseThrow().getKey());

    MapCodec<P> codec();

    final class Ids {
        static final Map<String, PlacementModifierType<?>> BY_ID = Map.of(
                "minecraft:rarity_filter", RARITY_FILTER, "minecraft:in_square", IN_SQUARE);

        private Ids() {
        }
    }
}
