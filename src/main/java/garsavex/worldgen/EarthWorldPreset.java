package garsavex.worldgen;

import garsavex.debug.EarthDebugCommand;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class EarthWorldPreset {
    private EarthWorldPreset() {}

    /** Initializes the overworld's default spawn point once, on a safe land block. */
    public static void initializeSpawn(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Runs only on a fresh world (game time 0) whose biome source is GarsaVex's.
        if (level.getGameTime() != 0L
                || !(level.getChunkSource().getGenerator().getBiomeSource()
                instanceof EarthBiomeSource source)) {
            return;
        }
        // When survivalVersion is nonzero, the spawn point is left as it is.
        if (source.config().survivalVersion() != 0) {
            return;
        }
        EarthGeoData data = EarthGeoData.require(source.config());
        // A fixed geographic target; the search for a safe position starts from its block column.
        BlockCoordinate target = data.mapper().geoToBlock(62.0, 15.0);
        BlockPos spawn = EarthDebugCommand.findSafePosition(level, data,
                target.blockX(), target.blockZ());
        // Fails world start instead of keeping a spawn that is not on safe land.
        if (spawn == null) {
            throw new IllegalStateException("GarsaVex could not find a safe European spawn");
        }
        level.setDefaultSpawnPos(spawn, 0.0F);
    }

}
