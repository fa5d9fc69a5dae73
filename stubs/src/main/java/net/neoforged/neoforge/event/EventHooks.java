// Stand-in for NeoForge's EventHooks: the hooks NeoForge routes the game's own calls through; only the one a mixin of
// the mod targets.
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public final class EventHooks {
    private EventHooks() {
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
