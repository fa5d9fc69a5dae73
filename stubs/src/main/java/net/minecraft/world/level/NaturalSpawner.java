// Stand-in for Minecraft's NaturalSpawner (as NeoForge patches it): one natural spawn attempt at a position, from the
// spawn list there, with NeoForge's events. No group of a few, mob caps, distance to players or light rules.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /**
     * Draws an entry of the category from the list at the position; if the type's spawn placement check passes, the
     * mob is made there, set up (local difficulty is not stood in) and added. Null when nothing spawned.
     */
    public static Mob spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos pos) {
        MobSpawnSettings.SpawnerData data = mobsAt(level, level.structureManager(), level.getChunkSource().getGenerator(),
                category, pos, null).getRandom(level.random).orElse(null);
        // The type's own spawn rules (registered placements) are not stood in: they pass.
        if (data == null || !EventHooks.checkSpawnPlacements(data.type, level, MobSpawnType.NATURAL, pos, level.random, true)
                || !(data.type.create(level) instanceof Mob mob)) {
            return null;
        }
        // Minecraft first asks the mob's own checkSpawnRules and checkSpawnObstruction, and adds
        // it with its passengers; here only the mob itself is added.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        EventHooks.finalizeMobSpawn(mob, level, new DifficultyInstance(), MobSpawnType.NATURAL, null);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The generator's list for the biome, as NeoForge's PotentialSpawns listeners leave it. */
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level, StructureManager structures,
            ChunkGenerator generator, MobCategory category, BlockPos pos, @Nullable Holder<Biome> biome) {
        return EventHooks.getPotentialSpawns(level, category, pos,
                generator.getMobsAt(biome != null ? biome : level.getBiome(pos), structures, category, pos));
    }
}
