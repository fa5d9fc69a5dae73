/*
 * Swaps the spawn pool that NaturalSpawner.mobsAt gets from the chunk generator for a geographic
 * pool built by HybridAquaticSpawnPools, before NeoForge hands that pool on to its spawn event.
 * The hook works on the generator's return value, so the generator's own pool is still computed
 * and is passed in as the original for the geographic pool to build on.
 */
package garsavex.fabric.aquatic.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import garsavex.fabric.aquatic.HybridAquaticSpawnPools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * NeoForge hands the pool of NaturalSpawner.mobsAt to LevelEvent.PotentialSpawns and returns a new
 * list, so the biome's own pool is only seen where the generator returns it.
 */
@Mixin(targets = "net.minecraft.world.level.NaturalSpawner")
public abstract class NeoForgeHybridAquaticSpawnPoolMixin {
    /**
     * ModifyExpressionValue passes the generator's list as original, then the parameters of mobsAt
     * itself; the biome holder may be null and is passed on unchanged.
     */
    @ModifyExpressionValue(method = "mobsAt", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;getMobsAt(Lnet/minecraft/core/Holder;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/util/random/WeightedRandomList;"))
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> garsavex$geographicPool(
            WeightedRandomList<MobSpawnSettings.SpawnerData> original, ServerLevel level, StructureManager structures,
            ChunkGenerator generator, MobCategory category, BlockPos pos, @Nullable Holder<Biome> biome) {
        return HybridAquaticSpawnPools.geographicPool(level, category, pos, biome, original);
    }
}
