/*
 * Wires the mod into NeoForge. The constructor initializes shared config and world state, then
 * subscribes registry and payload setup on the mod bus, and level, server, command, player and
 * spawn handlers on the game bus. Each server level load binds boundaries, wildlife state and
 * village site selection to that level, and unload detaches its border. Two spawn hooks apply the
 * geographic policy: one prunes the candidate list before a type is picked, the other fails the
 * placement check for a single entity. Client listeners are added only on the client distribution.
 */
package garsavex.neoforge;

import garsavex.GarsaVex;
import garsavex.debug.EarthDebugCommand;
import garsavex.fabric.aquatic.HybridAquaticPolicy;
import garsavex.server.DedicatedEarthCreation;
import garsavex.wildlife.GeographicSpawnPolicy;
import garsavex.wildlife.WildlifeWorldState;
import garsavex.worldgen.EarthWorldPreset;
import garsavex.worldgen.EarthWorldgenBootstrap;
import garsavex.worldgen.boundary.EarthBoundaries;
import garsavex.worldgen.boundary.EarthCircumnavigation;
import garsavex.worldgen.structures.VillageSiteSelector;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** NeoForge entry point registering the worldgen, lifecycle, command and network listeners. */
@Mod("garsavex")
public final class NeoForgeEarth {
    /**
     * The passed bus is the mod bus, used for registry and payload setup. Game events such as
     * level, server and command events go to NeoForge.EVENT_BUS. GarsaVex.initialize runs first so
     * later steps see its config.
     */
    public NeoForgeEarth(IEventBus bus) {
        // Passing NeoForgeMods::version lets shared code ask for loaded mod versions by id without
        // depending on NeoForge.
        GarsaVex.initialize(FMLPaths.CONFIGDIR.get(), NeoForgeMods::version, false);
        EarthCircumnavigation.register();
        WildlifeWorldState.initialize();
        bus.addListener(NeoForgeEarth::registerWorldgen);
        bus.addListener(NeoForgeEarthNetworking::registerPayloads);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::load);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::unload);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::started);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::stopped);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::registerCommands);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::potentialSpawns);
        NeoForge.EVENT_BUS.addListener(NeoForgeEarth::checkSpawnPlacement);
        // The login, respawn and dimension-change listeners also go on the game bus.
        NeoForgeEarthNetworking.registerPlayerEvents(NeoForge.EVENT_BUS);
        // The distribution check keeps a dedicated server from running the client registration.
        if (FMLEnvironment.dist.isClient()) NeoForgeEarthClient.register(NeoForge.EVENT_BUS);
    }

    /**
     * RegisterEvent fires once per registry. Each firing re-runs the whole bootstrap, and
     * event.register keeps only the entries whose registry key matches the registry currently
     * being filled.
     */
    private static void registerWorldgen(RegisterEvent event) {
        EarthWorldgenBootstrap.register(new EarthWorldgenBootstrap.Registrar() {
            @Override public <T> void register(Registry<T> registry, ResourceLocation id, T value) {
                // The event expects a supplier. The value already exists, so the supplier simply
                // returns it.
                event.register(registry.key(), id, () -> value);
            }
        });
    }

    /**
     * Client levels fire this event too, and the pattern match limits the work to server levels.
     */
    private static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            EarthBoundaries.load(level);
            WildlifeWorldState.load(level);
            // Each server level load passes that level's own random state and chunk generator to
            // the selector.
            VillageSiteSelector.bind(level.getChunkSource().randomState(), level.getChunkSource().getGenerator());
        }
    }

    private static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Passing null as the second argument is how an unloading level releases its border
            // from boundary handling.
            EarthBoundaries.attach(level.getWorldBorder(), null);
        }
    }

    /**
     * Runs after the server has started. Boundaries are verified first, then the spawn is
     * initialized, then the creation summary is produced.
     */
    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        EarthBoundaries.verify(server);
        EarthWorldPreset.initializeSpawn(server);
        DedicatedEarthCreation.summary(server);
    }

    private static void stopped(ServerStoppedEvent event) {
        DedicatedEarthCreation.serverStopped(event.getServer());
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        EarthDebugCommand.register(event.getDispatcher());
    }

    /** A natural spawn chooses only among the Naturalist types whose range holds the position. */
    private static void potentialSpawns(LevelEvent.PotentialSpawns event) {
        // For an accessor that is not a server level, no filtering happens and every candidate
        // stays.
        if (event.getLevel() instanceof ServerLevelAccessor level) {
            // Iterating a copy lets removeSpawnerData change the event's list during the loop
            // without disturbing the iteration.
            for (MobSpawnSettings.SpawnerData data : List.copyOf(event.getSpawnerDataList())) {
                // Each candidate is tested at the event position. A type removed here cannot be
                // picked for this spawn attempt.
                if (!GeographicSpawnPolicy.canSelect(level, data.type, event.getPos())) event.removeSpawnerData(data);
            }
        }
    }

    /**
     * A Naturalist type spawns only in its range and habitat, a Hybrid Aquatic one only where its
     * habitat is.
     */
    private static void checkSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        // A refusal from either policy is enough to fail. The Hybrid Aquatic check takes the
        // type's registry id rather than the type itself. When both allow the spawn, the result is
        // left untouched for other rules to decide.
        if (!GeographicSpawnPolicy.canSpawn(event.getLevel(), event.getEntityType(), event.getPos())
                || !HybridAquaticPolicy.canSpawn(event.getLevel(),
                        BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntityType()), event.getPos())) {
            // FAIL forbids the spawn whatever the normal placement rules would say.
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }
}
