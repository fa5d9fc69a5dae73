// Stand-in for Minecraft's MobSpawnSettings: a biome's spawn lists by mob category.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) {
        this.spawners = Map.copyOf(spawners);
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.create());
    }

    /** These lists with the entries added, each to its type's category. */
    public MobSpawnSettings withSpawns(List<SpawnerData> added) {
        Map<MobCategory, List<SpawnerData>> lists = new HashMap<>();
        spawners.forEach((category, list) -> lists.put(category, new ArrayList<>(list.unwrap())));
        added.forEach(data -> lists.computeIfAbsent(data.type.getCategory(), category -> new ArrayList<>()).add(data));
        Map<MobCategory, WeightedRandomList<SpawnerData>> result = new HashMap<>();
        lists.forEach((category, list) -> result.put(category, WeightedRandomList.create(list)));
        return new MobSpawnSettings(result);
    }

    /** One spawn entry: the type, its weight and group size. */
    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        /**
         * The game's codec rejects minCount greater than maxCount, but this one does not.
         */
        public static final Codec<SpawnerData> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(data -> data.type),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(data -> data.getWeight().asInt()),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("minCount").forGetter(data -> data.minCount),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("maxCount").forGetter(data -> data.maxCount))
                .apply(i, SpawnerData::new));
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;

        /**
         * The game's SpawnerData replaces a type of the MISC category with pig, but this stub
         * keeps any type.
         */
        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            super(weight);
            this.type = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }
}
