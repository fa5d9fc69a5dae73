package garsavex.geo;

import java.util.Objects;

/**
 * Bounded coast tile cache, either private with a tile-count limit or backed by
 * the process-wide byte budget.
 */
public final class GeoTileCache {
    @FunctionalInterface
    public interface Loader { GeoTile load(int tx, int tz); }

    /**
     * The owning cache instance is part of the key, so GeoTileCache objects sharing the
     * process-wide budget never see each other's tiles at the same coordinates.
     */
    private record Key(GeoTileCache namespace, int x, int z) {}
    // Process-wide cache weighted by decoded tile bytes; the budget comes from
    // garsavex.geoCacheMiB.
    private static final ByteBudgetCache<Key, GeoTile> SHARED = new ByteBudgetCache<>(
            budgetBytes(), 4, GeoTile::decodedBytes);
    private final ByteBudgetCache<Key, GeoTile> cache;
    private final Loader loader;

    public GeoTileCache(int maximumTiles, Loader loader) {
        if (maximumTiles < 1 || maximumTiles > 4096) throw new IllegalArgumentException("Cache size must be 1..4096");
        // Each tile weighs 1, so the budget here is a tile count.
        this.cache = new ByteBudgetCache<>(maximumTiles, 4, tile -> 1L);
        this.loader = Objects.requireNonNull(loader);
    }

    private GeoTileCache(Loader loader) { this.cache = SHARED; this.loader = Objects.requireNonNull(loader); }
    static GeoTileCache shared(Loader loader) { return new GeoTileCache(loader); }

    private static long budgetBytes() {
        int mib = Integer.getInteger("garsavex.geoCacheMiB", 48);
        // The property is read when the class initializes, so an out-of-range value makes that
        // initialization fail.
        if (mib < 4 || mib > 512) throw new IllegalArgumentException("garsavex.geoCacheMiB must be 4..512");
        return mib * 1024L * 1024L;
    }

    public GeoTile get(int tx, int tz) {
        return cache.get(new Key(this, tx, tz), () -> loader.load(tx, tz));
    }

    public record Stats(long hits, long loads, int residentTiles, int inFlight) {}
    public Stats stats() { var s = cache.stats(); return new Stats(s.hits(), s.loads(), s.residentEntries(), s.inFlight()); }
    /** Process-wide decoded coast cache statistics. */
    public static ByteBudgetCache.Stats sharedStats() { return SHARED.stats(); }

    /** Residency of this cache's own tiles, whether private or in the shared budget. */
    public record PayloadStats(boolean sharedBudget, long decodedResidentBytes, long residentTiles) {}
    public PayloadStats payloadStats() {
        // Both weights count only keys owned by this instance, even in the shared cache.
        return new PayloadStats(cache == SHARED,
                cache.residentWeight(key -> key.namespace() == this, GeoTile::decodedBytes),
                cache.residentWeight(key -> key.namespace() == this, tile -> 1L));
    }
}
