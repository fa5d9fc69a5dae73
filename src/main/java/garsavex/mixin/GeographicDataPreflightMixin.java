package garsavex.mixin;

import garsavex.config.GarsaVexConfig;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.GeographicDataPreflight;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Validates content dependencies and geographic data of every Earth dimension
 * before the server creates its levels.
 */
@Mixin(MinecraftServer.class)
public abstract class GeographicDataPreflightMixin {
    /**
     * Runs at HEAD of createLevels, so a failure surfaces before any level is built.
     */
    @Inject(method = "createLevels(Lnet/minecraft/server/level/progress/ChunkProgressListener;)V", at = @At("HEAD"))
    private void garsavex$validateActiveGeographicData(ChunkProgressListener progress, CallbackInfo callback) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        Set<GarsaVexConfig> checkedGeographies = new HashSet<>();
        for (LevelStem stem : server.registries().compositeAccess().registryOrThrow(Registries.LEVEL_STEM)) {
            if (!(stem.generator().getBiomeSource() instanceof EarthBiomeSource source)) continue;
            // Content dependencies are checked for every Earth stem, even stems that share a
            // config.
            source.integrations().validateContentDependencies();
            // Geographic data is validated once per distinct config. Duplicates are detected
            // through GarsaVexConfig equality in the HashSet.
            if (checkedGeographies.add(source.config())) GeographicDataPreflight.validate(source.config());
        }
    }

}
