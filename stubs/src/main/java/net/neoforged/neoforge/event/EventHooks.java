// Stand-in for NeoForge's EventHooks: the hooks NeoForge routes the game's own calls through; those of the game's
// natural spawning.
package net.neoforged.neoforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** The entries a natural spawn at the position picks from: what the listeners of PotentialSpawns leave. */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> getPotentialSpawns(LevelAccessor level, MobCategory category,
            BlockPos pos, WeightedRandomList<MobSpawnSettings.SpawnerData> oldList) {
        // NeoForge's event can be cancelled, which gives an empty list; this one has no cancel, so
        // the listeners' list is always used.
        LevelEvent.PotentialSpawns event = NeoForge.EVENT_BUS.post(new LevelEvent.PotentialSpawns(level, category, pos, oldList));
        return WeightedRandomList.create(event.getSpawnerDataList());
    }

    /** Whether the type may spawn at the position: its own spawn rules' result, unless a listener decides. */
    public static boolean checkSpawnPlacements(EntityType<?> type, ServerLevelAccessor level, MobSpawnType spawnType,
            BlockPos pos, RandomSource random, boolean defaultResult) {
        return NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(type, level, spawnType, pos, random, defaultResult))
                .getPlacementCheckResult();
    }

    /**
     * Every Mob.finalizeSpawn call of the game's spawning comes here (NeoForge first posts FinalizeSpawnEvent, to
     * which nothing here listens); the mob sets itself up and returns the group data for the next one.
     */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData spawnData) {
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }
}
