// Stand-in for Minecraft's StructurePoolElementType: the kinds of template pool elements, by id.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Map;

public interface StructurePoolElementType<P extends StructurePoolElement> {
    StructurePoolElementType<SinglePoolElement> SINGLE = () -> SinglePoolElement.CODEC;
    StructurePoolElementType<FeaturePoolElement> FEATURE = () -> FeaturePoolElement.CODEC;
    StructurePoolElementType<EmptyPoolElement> EMPTY = () -> EmptyPoolElement.CODEC;
    StructurePoolElementType<LegacySinglePoolElement> LEGACY = () -> LegacySinglePoolElement.CODEC;

    /** The ids the element_type field names. */
    Codec<StructurePoolElementType<?>> CODEC = Codec.STRING.comapFlatMap(id -> {
        StructurePoolElementType<?> type = Ids.BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        return type == null ? DataResult.error(() -> "Unknown pool element type " + id) : DataResult.success(type);
    }, type -> Ids.BY_ID.entrySet().stream().filter(e -> e.getValue() == type).findFirst().orElseThrow().getKey());

    MapCodec<P> codec();

    final class Ids {
        /**
         * Only these four ids are known: list_pool_element, a type in Minecraft, fails to decode
         * here as an unknown type.
         */
        static final Map<String, StructurePoolElementType<?>> BY_ID = Map.of("minecraft:single_pool_element", SINGLE,
                "minecraft:feature_pool_element", FEATURE, "minecraft:empty_pool_element", EMPTY,
                "minecraft:legacy_single_pool_element", LEGACY);

        private Ids() {
        }
    }
}
