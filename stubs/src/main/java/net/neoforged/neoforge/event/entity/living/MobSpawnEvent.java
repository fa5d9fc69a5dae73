// Stand-in for NeoForge's MobSpawnEvent: the events of a mob's spawn; only the spawn-placement check, posted when a
// type's spawn rules are checked at a position before the mob is made.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private MobSpawnEvent() {
    }

    /** The spawn type and random of NeoForge's event are taken but not kept: nothing here reads them. */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final BlockPos pos;
        private final boolean defaultResult;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType,
                BlockPos pos, RandomSource random, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.pos = pos;
            this.defaultResult = defaultResult;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public ServerLevelAccessor getLevel() {
            return level;
        }

        public BlockPos getPos() {
            return pos;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /** What the game goes by: forced by a result, else the type's own spawn rules. */
        public boolean getPlacementCheckResult() {
            return result == Result.SUCCEED || result == Result.DEFAULT && defaultResult;
        }

        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
