/*
 * Keeps an optional per-world on/off flag as saved data and attaches it to the level through the
 * Access interface that ServerLevel is cast to. A null flag means unset, and enabled then follows
 * the biome source, treating naturalistPolicy 1 as on. load attaches the state only where
 * GeographicSpawnPolicy.source is non-null, while set creates and attaches it on demand and marks
 * it dirty so storage writes it.
 */
package garsavex.wildlife;

import garsavex.GarsaVex;
import garsavex.worldgen.EarthBiomeSource;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-world naturalist compatibility policy. */
public final class WildlifeWorldState extends SavedData {
    private static final String FILE = "garsavex_naturalist_policy";
    /**
     * A saved tag without "enabled" loads as unset rather than false, so the world keeps following
     * its biome source.
     */
    private static final Factory<WildlifeWorldState> TYPE = new Factory<>(
        WildlifeWorldState::new,
        (nbt, registries) -> nbt.contains("enabled")
            ? new WildlifeWorldState(nbt.getBoolean("enabled"))
            : new WildlifeWorldState(),
        null
    );
    /**
     * volatile because it is read and written from callers on possibly different threads; null
     * means no explicit choice.
     */
    private volatile Boolean enabled;
    /**
     * Not saved, so the warning repeats once after each world load.
     */
    private final AtomicBoolean unknownReported = new AtomicBoolean();

    private WildlifeWorldState() {
    }

    private WildlifeWorldState(boolean enabled) {
        this.enabled = enabled;
    }

    public static void initialize() {
        NaturalistCompatibility.warnUnsupported();
    }

    public static void load(ServerLevel world) {
        if (GeographicSpawnPolicy.source(world) == null) return;
        Access access = (Access) world;
        access.garsavex$wildlifeState(world.getDataStorage().computeIfAbsent(TYPE, FILE));
    }

    static boolean enabled(ServerLevel world, EarthBiomeSource source) {
        WildlifeWorldState state = ((Access) world).garsavex$wildlifeState();
        Boolean value = state == null ? null : state.enabled;
        return value == null ? source.naturalistPolicy() == 1 : value;
    }

    static void set(ServerLevel world, boolean value) {
        Access access = (Access) world;
        WildlifeWorldState state = access.garsavex$wildlifeState();
        // State may be missing when load skipped this world, so it is created here.
        if (state == null) {
            state = world.getDataStorage().computeIfAbsent(TYPE, FILE);
            access.garsavex$wildlifeState(state);
        }
        state.enabled = value;
        state.setDirty();
    }

    static void warnUnknown(ServerLevel world, String type) {
        WildlifeWorldState state = ((Access) world).garsavex$wildlifeState();
        // compareAndSet lets only the first caller log, even under concurrency; worlds without
        // attached state never warn.
        if (state != null && state.unknownReported.compareAndSet(false, true)) {
            GarsaVex.LOGGER.warn(
                "Naturalist type {} has no reviewed geographic wildlife record. "
                    + "Unmapped wildlife is excluded from natural spawns while the policy is enabled.",
                type
            );
        }
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        // Leaving the key out while unset keeps the flag unset after reload.
        if (enabled != null) nbt.putBoolean("enabled", enabled);
        return nbt;
    }

    public interface Access {
        WildlifeWorldState garsavex$wildlifeState();
        void garsavex$wildlifeState(WildlifeWorldState state);
    }
}
