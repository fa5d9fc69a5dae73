/*
 * Loads a dataset whose metadata must match its own SHA-256 id, and answers land and signed
 * coast-distance queries per block from tiles held in a cache. Datasets are opened once per id and
 * shared through static maps. A cylinder wrapper reuses a flat instance's tiles, maps x back
 * through the cylinder layout, and blends sea values across the dateline seam. In a format 2
 * dataset, cells inside a preserved Europe dataset, fetched lazily by id, are answered by that
 * dataset. Positions between cell centres are blended from the four surrounding cell values, first
 * along x and then along z.
 */
package garsavex.geo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.config.GarsaVexConfig;
import garsavex.util.MathUtils;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class EarthGeoData {
  /**
   * Width in blocks of the band beside the dateline where negative distances are blended with the
   * mirrored side.
   */
  private static final int MARINE_SEAM_BLEND_BLOCKS = 128;

  /**
   * Field names follow the JSON keys. Format 1 or 2, equirectangular projection, tile size
   * 8..1024, non-empty bounds, a blend width of at least 4 and a 64-character lowercase hex id are
   * required.
   */
  public record Metadata(
      int format_version,
      String projection,
      double scale_meters_per_block,
      double origin_latitude,
      double origin_longitude,
      double earth_radius_meters,
      int tile_size,
      String dataset_id,
      int min_x,
      int min_z,
      int max_x_exclusive,
      int max_z_exclusive,
      int fallback_blend_blocks,
      Map<String, String> tiles) {
    public Metadata {
      // Map.copyOf throws on a null map and freezes the tile table.
      tiles = Map.copyOf(tiles);
      if (!(format_version == 1 || format_version == 2)
          || !"equirectangular".equals(projection)
          || tile_size < 8
          || tile_size > 1024
          || min_x >= max_x_exclusive
          || min_z >= max_z_exclusive
          || fallback_blend_blocks < 4
          || dataset_id == null
          || !dataset_id.matches("[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Invalid geographic metadata");
      }
    }
  }

  /**
   * Flat instances, one per dataset id, shared across the process.
   */
  private static final ConcurrentHashMap<String, EarthGeoData> DATASETS = new ConcurrentHashMap<>();
  /**
   * Cylinder wrappers, one per dataset id, each wrapping the DATASETS instance for that id.
   */
  private static final ConcurrentHashMap<String, EarthGeoData> CYLINDERS = new ConcurrentHashMap<>();
  private final Metadata metadata;
  private final GeoTileCache cache;
  private final GeoTileLoader loader;
  private final CoordinateMapper mapper;
  /**
   * Set only for format 2, from the metadata's preserved_europe_id; otherwise null.
   */
  private final String preservedEuropeId;
  /**
   * Null for a flat instance; for a cylinder, the flat instance that answers the unwrapped
   * lookups.
   */
  private final EarthGeoData source;
  /**
   * Resolved on first use by preservedEurope; volatile so the double-checked read sees a fully
   * built instance.
   */
  private volatile EarthGeoData preservedEurope;

  public EarthGeoData(GeoTileLoader.Input input, int cacheCapacity) {
    this(input, cacheCapacity, false, false);
  }

  private EarthGeoData(GeoTileLoader.Input input, int cacheCapacity, boolean sharedCache, boolean resource) {
    try (var stream = input.open("metadata.json")) {
      // A null stream means the input has no metadata file.
      if (stream == null) {
        throw new IOException("No geographic metadata: prepare data/europe first");
      }
      var root =
          JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
              .getAsJsonObject();
      metadata = new Gson().fromJson(root, Metadata.class);
      // The dataset id is the SHA-256 of the key-sorted metadata without the id itself.
      root.remove("dataset_id");
      var canonical =
          new GsonBuilder().disableHtmlEscaping().create().toJson(sorted(root));
      var hash = HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256")
              .digest(canonical.getBytes(StandardCharsets.UTF_8)));
      // The IOException is rethrown below as an IllegalStateException, like every other setup
      // failure.
      if (!metadata.dataset_id().equals(hash)) {
        throw new IOException("Geographic metadata content hash mismatch");
      }
      mapper =
          new CoordinateMapper(
              metadata.scale_meters_per_block(),
              metadata.origin_latitude(),
              metadata.origin_longitude(),
              metadata.earth_radius_meters());
      loader = new GeoTileLoader(input, metadata, resource);
      // Instances built by require share one tile cache. The public constructor, or the
      // garsavex.originalGeographicTransport property, gives the instance a private cache of
      // cacheCapacity tiles.
      cache =
          !sharedCache || Boolean.getBoolean("garsavex.originalGeographicTransport")
              ? new GeoTileCache(cacheCapacity, loader::load)
              : GeoTileCache.shared(loader::load);
      source = null;
      // A format 2 file without preserved_europe_id makes get return null, so initialization
      // fails.
      preservedEuropeId =
          metadata.format_version() == 2
              ? root.get("preserved_europe_id").getAsString()
              : null;
    } catch (Exception error) {
      throw new IllegalStateException("Cannot initialize GarsaVex geographic dataset", error);
    }
  }

  /**
   * The cylinder form shares the delegate's metadata, loader and tile cache. Only the mapper
   * differs, gaining a layout built from the delegate's flat mapper.
   */
  private EarthGeoData(EarthGeoData delegate) {
    if (!delegate.global()) {
      throw new IllegalArgumentException("Earth circumnavigation requires a global coastline dataset");
    }
    source = delegate;
    metadata = delegate.metadata;
    cache = delegate.cache;
    loader = delegate.loader;
    preservedEuropeId = delegate.preservedEuropeId;
    mapper = delegate.mapper.wrapped(EarthCylinderLayout.fromMapper(delegate.mapper));
  }

  /**
   * Rebuilds objects with keys in sorted order at every depth; arrays keep their element order and
   * primitives are returned unchanged.
   */
  private static JsonElement sorted(JsonElement value) {
    if (value.isJsonObject()) {
      var result = new JsonObject();
      value.getAsJsonObject().keySet().stream()
          .sorted()
          .forEach(key -> result.add(key, sorted(value.getAsJsonObject().get(key))));
      return result;
    }
    if (value.isJsonArray()) {
      var array = new JsonArray();
      value.getAsJsonArray().forEach(item -> array.add(sorted(item)));
      return array;
    }
    return value;
  }

  public static EarthGeoData open(Path dataDirectory, int cacheCapacity) {
    // Each named file is opened relative to the directory, and the instance gets a private cache.
    return new EarthGeoData(name -> Files.newInputStream(dataDirectory.resolve(name)), cacheCapacity);
  }

  public static EarthGeoData require(GarsaVexConfig config) {
    // A wrap policy of 0 uses the flat dataset; any other value uses the cylinder wrapper for the
    // same id.
    if (config.wrapPolicy() == 0) {
      return require(config.datasetId(), config.scale());
    }
    var cylinder =
        CYLINDERS.computeIfAbsent(
            config.datasetId(),
            id -> new EarthGeoData(require(id, config.scale())));
    // CYLINDERS is keyed by id only, so a later call with another scale is caught here rather than
    // by the inner require. The comparison is exact.
    if (cylinder.mapper().scale() != config.scale()) {
      throw new IllegalArgumentException("Cylinder dataset and saved scale differ");
    }
    return cylinder;
  }

  /**
   * Builds the instance at most once per id. If the factory throws, nothing is stored and the next
   * call tries again.
   */
  public static EarthGeoData require(String expectedId, double expectedScale) {
    var data =
        DATASETS.computeIfAbsent(
            expectedId,
            id -> {
              // The garsavex.dataRoot property selects files over bundled resources;
              // garsavex.tileCacheSize is used only by instances that get a private cache.
              var explicitRoot = System.getProperty("garsavex.dataRoot");
              int cacheCapacity = Integer.getInteger("garsavex.tileCacheSize", 128);
              if (explicitRoot != null) {
                var root = Path.of(explicitRoot);
                var candidate = root.resolve(id);
                // Prefers a subdirectory named by the id when it holds metadata.json; otherwise it
                // reads the root itself.
                var selected =
                    Files.exists(candidate.resolve("metadata.json")) ? candidate : root;
                return new EarthGeoData(
                    name -> Files.newInputStream(selected.resolve(name)),
                    cacheCapacity,
                    true,
                    false);
              }
              var prefix = "/garsavex/geodata/" + id + "/";
              // Opens the id's metadata resource only to test that it exists; the stream is closed
              // at once.
              try (var candidate =
                  EarthGeoData.class.getResourceAsStream(prefix + "metadata.json")) {
                // Without a bundled folder for the id, it falls back to the europe resources,
                // whose id may differ.
                var selectedPrefix = candidate != null ? prefix : "/garsavex/geodata/europe/";
                return new EarthGeoData(
                    name -> EarthGeoData.class.getResourceAsStream(selectedPrefix + name),
                    cacheCapacity,
                    true,
                    true);
              } catch (IOException error) {
                throw new IllegalStateException("Cannot resolve geographic dataset " + id, error);
              }
            });
    // A fallback that loaded a different id, or a scale that differs, throws here. The loaded
    // instance stays mapped under the requested id, so later calls throw too.
    if (!data.metadata.dataset_id().equals(expectedId)
        || data.metadata.scale_meters_per_block() != expectedScale) {
      throw new IllegalStateException(
          "GarsaVex dataset/config mismatch. Saved world expects "
              + expectedId
              + " at scale "
              + expectedScale);
    }
    return data;
  }

  public Metadata metadata() {
    return metadata;
  }

  public void validateTransport() {
    try {
      loader.validateTransport();
    } catch (Exception error) {
      throw new IllegalStateException(
          "Cannot initialize geographic transport " + metadata.dataset_id(), error);
    }
    // Validating the Europe dataset loads it first if it is not yet loaded.
    var europe = preservedEurope();
    if (europe != null) {
      europe.validateTransport();
    }
  }

  public CoordinateMapper mapper() {
    return mapper;
  }

  public CoordinateMapper sourceMapper() {
    // For a cylinder, gives the flat projection it wraps.
    return source == null ? mapper : source.mapper;
  }

  public EarthCylinderLayout cylinder() {
    return mapper.cylinder();
  }

  public int canonicalX(int requestedX) {
    // Flat instances return the column unchanged; a cylinder folds it through its layout.
    return source == null ? requestedX : cylinder().foldBlockX(requestedX);
  }

  public int sourceX(int requestedX) {
    // Floors the source centre back to the cell that contains it; for a flat instance, −3 → −2.5 →
    // −3.
    return (int) Math.floor(sourceCenterX(requestedX));
  }

  private double sourceCenterX(int requestedX) {
    // Uses the column centre, so the cylinder unprojects the middle of the cell rather than its
    // edge.
    return source == null ? requestedX + 0.5 : cylinder().unprojectX(requestedX + 0.5);
  }

  public GeoTileCache.Stats cacheStats() {
    return cache.stats();
  }

  public static Map<String, GeoTileCache.PayloadStats> cachePayloadStats() {
    var result = new TreeMap<String, GeoTileCache.PayloadStats>();
    // Only flat instances are listed; cylinder wrappers share their caches.
    DATASETS.forEach((id, data) -> result.put(id, data.cache.payloadStats()));
    return Map.copyOf(result);
  }

  public boolean contains(int blockX, int blockZ) {
    // Bounds are half-open. A cylinder skips the x test and keeps only the z range.
    return (source != null || (blockX >= metadata.min_x() && blockX < metadata.max_x_exclusive()))
        && blockZ >= metadata.min_z()
        && blockZ < metadata.max_z_exclusive();
  }

  public double coverage(double blockX, double blockZ) {
    // Format 2 gives a hard 1 or 0: inside the bounds and mapping to a valid latitude and
    // longitude, or not.
    if (metadata.format_version() == 2) {
      var geo = mapper.blockToGeo(blockX, blockZ);
      return contains((int) Math.floor(blockX), (int) Math.floor(blockZ))
              && Math.abs(geo.latitude()) <= 90
              && Math.abs(geo.longitude()) <= 180
          ? 1
          : 0;
    }
    // Distance in blocks to the nearest edge cell. It is negative outside the bounds.
    double edge =
        Math.min(
            Math.min(blockX - metadata.min_x(), metadata.max_x_exclusive() - 1 - blockX),
            Math.min(blockZ - metadata.min_z(), metadata.max_z_exclusive() - 1 - blockZ));
    // Example with min_x 0 and a blend of 16: blockX 8, when x is the nearest edge, gives 8/16 =
    // 0.5 as the input to MathUtils.smoothstep.
    return MathUtils.smoothstep(edge / metadata.fallback_blend_blocks());
  }

  public boolean isLand(int blockX, int blockZ) {
    // Throws outside the dataset so callers switch to their own fallback.
    check(blockX, blockZ);
    if (source != null) {
      return source.isLand(sourceX(blockX), blockZ);
    }
    var europe = preservedEurope();
    // Where the preserved Europe data covers the cell, it answers instead of the global tiles.
    if (europe != null && europe.contains(blockX, blockZ)) {
      return europe.isLand(blockX, blockZ);
    }
    int size = metadata.tile_size();
    // floorDiv and floorMod keep negative columns right: with a size of 256, column −1 is in tile
    // −1 at local 255.
    return cache
        .get(Math.floorDiv(blockX, size), Math.floorDiv(blockZ, size))
        .isLand(Math.floorMod(blockX, size), Math.floorMod(blockZ, size));
  }

  /**
   * For a cylinder, the sign comes from the source cell's own distance and the magnitude from the
   * seam-blended centre distance. The result is kept at least 0.125 away from zero, so 3 paired
   * with −0.4 yields 0.125.
   */
  public double signedCoastDistanceAtCell(int blockX, int blockZ) {
    check(blockX, blockZ);
    if (source != null) {
      double sourceCenterX = sourceCenterX(blockX);
      int sourceX = (int) Math.floor(sourceCenterX);
      double distance = source.distanceCell(sourceX, blockZ);
      double crossing = wrappedCoastDistance(sourceCenterX, blockZ + 0.5);
      return distance > 0
          ? Math.max(0.125, crossing)
          : Math.min(-0.125, crossing);
    }
    return distanceCell(blockX, blockZ);
  }

  private double distanceCell(int blockX, int blockZ) {
    var europe = preservedEurope();
    if (europe != null && europe.contains(blockX, blockZ)) {
      return europe.distanceCell(blockX, blockZ);
    }
    // Clamps into the bounds so neighbours just outside a border read the nearest edge cell.
    blockX = Math.max(metadata.min_x(), Math.min(metadata.max_x_exclusive() - 1, blockX));
    blockZ = Math.max(metadata.min_z(), Math.min(metadata.max_z_exclusive() - 1, blockZ));
    int size = metadata.tile_size();
    return cache
        .get(Math.floorDiv(blockX, size), Math.floorDiv(blockZ, size))
        .distance(Math.floorMod(blockX, size), Math.floorMod(blockZ, size));
  }

  public double getSignedCoastDistance(double blockX, double blockZ) {
    if (!Double.isFinite(blockX) || !Double.isFinite(blockZ)) {
      throw new IllegalArgumentException("Non-finite position");
    }
    if (source != null) {
      int exactX = (int) Math.floor(blockX);
      int exactZ = (int) Math.floor(blockZ);
      // Exact cell centres go through the cell path so both methods agree there.
      if (blockX == exactX + 0.5 && blockZ == exactZ + 0.5) {
        return signedCoastDistanceAtCell(exactX, exactZ);
      }
      return wrappedCoastDistance(cylinder().unprojectX(blockX), blockZ);
    }
    // Only the containing cell is checked; a lower neighbour outside the bounds is clamped by
    // distanceCell.
    check((int) Math.floor(blockX), (int) Math.floor(blockZ));
    // Values sit at cell centres, so half a block is removed: 10.75 gives cell 10 and weight 0.25,
    // and 10.5 gives weight 0.
    int ix = (int) Math.floor(blockX - 0.5);
    int iz = (int) Math.floor(blockZ - 0.5);
    double fx = blockX - 0.5 - ix;
    double fz = blockZ - 0.5 - iz;
    if (fx == 0 && fz == 0) {
      // Both weights zero means the point is exactly a centre, so no blending is done.
      return distanceCell(ix, iz);
    }
    return interpolateDistance(ix, iz, fx, fz);
  }

  // Near the dateline seam, blends sea distances with the mirrored side so the ocean stays continuous.
  private double wrappedCoastDistance(double blockX, double blockZ) {
    double primary = source.getSignedCoastDistance(blockX, blockZ);
    // Positive inside the nominal x range and falls to 0 at its edge.
    double distanceFromDateline = cylinder().nominalMaxX() - Math.abs(blockX);
    // Non-negative values and points at least 128 blocks from the seam are left as they are.
    if (primary >= 0 || distanceFromDateline >= MARINE_SEAM_BLEND_BLOCKS) {
      return primary;
    }
    // Mirrors x across the dateline by negating it.
    double opposite = source.getSignedCoastDistance(-blockX, blockZ);
    // Blending happens only when both sides are negative, so a crossing never turns sea into a
    // positive value.
    if (opposite >= 0) {
      return primary;
    }
    // The weight is half of smoothstep's result, whose input rises from 0 at 128 blocks out to 1
    // at the seam.
    double t = 0.5 * MathUtils.smoothstep(1.0 - distanceFromDateline / MARINE_SEAM_BLEND_BLOCKS);
    return MathUtils.lerp(t, primary, opposite);
  }

  private double interpolateDistance(int ix, int iz, double fx, double fz) {
    var europe = preservedEurope();
    boolean partiallyCovered = false;
    if (europe != null) {
      var data = europe.metadata;
      // Tests whether the 2×2 neighbourhood touches the Europe bounds at all.
      if (ix < data.max_x_exclusive()
          && ix + 1 >= data.min_x()
          && iz < data.max_z_exclusive()
          && iz + 1 >= data.min_z()) {
        // When both opposite corners lie inside, all four cells are Europe cells, so Europe
        // interpolates on its own.
        if (europe.contains(ix, iz) && europe.contains(ix + 1, iz + 1)) {
          return europe.interpolateDistance(ix, iz, fx, fz);
        }
        // Mixed cells are read one by one below, so each one picks Europe or global data.
        partiallyCovered = true;
      }
    }
    if (!partiallyCovered && contains(ix, iz) && contains(ix + 1, iz + 1)) {
      int size = metadata.tile_size();
      int localX = Math.floorMod(ix, size);
      int localZ = Math.floorMod(iz, size);
      // The fast path needs all four cells in one tile. With a size of 256, local 255 fails and
      // takes the per-cell path across tiles.
      if (localX < size - 1 && localZ < size - 1) {
        var tile = cache.get(Math.floorDiv(ix, size), Math.floorDiv(iz, size));
        return blendDistance(
            fx,
            fz,
            tile.distance(localX, localZ),
            tile.distance(localX + 1, localZ),
            tile.distance(localX, localZ + 1),
            tile.distance(localX + 1, localZ + 1));
      }
    }
    // Each corner is read through distanceCell, which resolves Europe, tiles and border clamping.
    return blendDistance(
        fx,
        fz,
        distanceCell(ix, iz),
        distanceCell(ix + 1, iz),
        distanceCell(ix, iz + 1),
        distanceCell(ix + 1, iz + 1));
  }

  private static double blendDistance(
      double fx,
      double fz,
      double topLeft,
      double topRight,
      double bottomLeft,
      double bottomRight) {
    // Blends the top and bottom rows by fx, then blends those two results by fz.
    var top = MathUtils.lerp(fx, topLeft, topRight);
    var bottom = MathUtils.lerp(fx, bottomLeft, bottomRight);
    return MathUtils.lerp(fz, top, bottom);
  }

  public boolean global() {
    // Only format 2 datasets are accepted for cylinder wrapping.
    return metadata.format_version() == 2;
  }

  private EarthGeoData preservedEurope() {
    if (preservedEuropeId == null) {
      return null;
    }
    // The volatile field is read once into a local so the fast path needs a single read.
    var value = preservedEurope;
    if (value != null) {
      return value;
    }
    synchronized (this) {
      if (preservedEurope == null) {
        // Loaded under this instance's monitor, so concurrent first callers resolve the id only
        // once.
        preservedEurope =
            require(preservedEuropeId, metadata.scale_meters_per_block());
      }
      return preservedEurope;
    }
  }

  private void check(int blockX, int blockZ) {
    if (!contains(blockX, blockZ)) {
      throw new IllegalArgumentException(
          "Outside geographic dataset: "
              + blockX
              + ", "
              + blockZ
              + "; use vanilla fallback");
    }
  }
}
