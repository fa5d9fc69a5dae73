// Stand-in for NeoForge's LevelEvent: a level was loaded or unloaded, on either side; the spawn entries a natural
// spawn at a position may choose from.
package net.neoforged.neoforge.event.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }

    /** Posted with the entries of a category at a position; the spawn picks from what the listeners leave. */
    public static class PotentialSpawns extends LevelEvent {
        private final BlockPos pos;
        private final List<MobSpawnSettings.SpawnerData> list;

        /**
         * The category is not kept, unlike NeoForge's event, which returns it from getMobCategory
         * and also lets listeners add entries.
         */
        public PotentialSpawns(LevelAccessor level, MobCategory category, BlockPos pos,
                WeightedRandomList<MobSpawnSettings.SpawnerData> oldList) {
            super(level);
            this.pos = pos;
            this.list = new ArrayList<>(oldList.unwrap());
        }

        public BlockPos getPos() {
            return pos;
        }

        public List<MobSpawnSettings.SpawnerData> getSpawnerDataList() {
            return Collections.unmodifiableList(list);
        }

        public boolean removeSpawnerData(MobSpawnSettings.SpawnerData data) {
            return list.remove(data);
        }
    }
}
