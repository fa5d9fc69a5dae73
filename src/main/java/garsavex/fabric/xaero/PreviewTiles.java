/*
 * Plans and produces the raster tiles for a geographic map preview. Grid lays a tile pyramid over
 * the configured world, where level L has 2^L rows and twice as many columns, and turns a
 * block-space viewport into a coarse backdrop and a fine layer of Pieces. Level-0 tiles come
 * prebuilt from a classpath resource named by a hash of configuration values. Deeper tiles are
 * computed by sample, which colours each pixel from coast distance, ocean climate, freshwater,
 * biome and relief. Every pixel array is square and row-major, already in the texture's channel
 * order, with the edge length given by Key.edge.
 */
package garsavex.fabric.xaero;

import garsavex.compat.xaero.XaeroPreviewProfile;
import garsavex.config.GarsaVexConfig;
import garsavex.config.GeographicClimateConfig;
import garsavex.geo.CoordinateMapper;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicEnvironment;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicMountains;
import garsavex.worldgen.EarthClimate;
import garsavex.worldgen.EarthEcosystemClimate;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CancellationException;

final class PreviewTiles {
    static final int OVERVIEW_EDGE = 256;
    private static final int REGIONAL_EDGE = 64;
    private static final int DETAIL_EDGE = 128;
    private static final int DETAIL_LEVEL = 9;
    private static final int MAX_LEVEL = 12;
    private static final int MAX_VISIBLE_TILES = 36;
    private static final int MAX_TILE_COLUMNS = MAX_VISIBLE_TILES / 6;
    /**
     * Only tiles at most 64 × 128 = 8192 blocks wide are sampled; wider scales are covered by
     * level 0 alone, which is read from resources.
     */
    private static final int MAX_LOCAL_TILE_WIDTH = REGIONAL_EDGE * 128;
    private static final String OVERVIEW_VERSION = "v2";
    /**
     * Selects the even bit positions of a 16-bit index; shifted left by one it selects the odd
     * positions.
     */
    private static final int MORTON_X_BITS = 0b0101010101010101;

    private static final int DEEP_WATER = 0x244A70;
    private static final int SHALLOW_WATER = 0x4B7FA0;
    private static final int INLAND_WATER = 0x457DAA;

    /**
     * Block-space area with z growing southward, so north is the smaller z and south the larger.
     */
    record Rectangle(double west, double north, double east, double south) {
        /**
         * Rejects NaN, infinite, empty or inverted rectangles and any edge beyond ±30,000,000
         * blocks; visible returns an empty plan for these.
         */
        boolean valid() {
            return Double.isFinite(west) && Double.isFinite(north)
                    && Double.isFinite(east) && Double.isFinite(south)
                    && west < east && north < south
                    && west >= -30_000_000 && east <= 30_000_000
                    && north >= -30_000_000 && south <= 30_000_000;
        }
    }

    /**
     * Column x is already wrapped into the level's range by pieces, so every repeat of a wrapped
     * column shares one key and one texture.
     */
    record Key(int level, int x, int z) {
        /**
         * Level 0 uses 256 pixels, levels 1 to 8 use 64, and levels from DETAIL_LEVEL on use 128.
         */
        int edge() {
            if (level == 0) return OVERVIEW_EDGE;
            return level < DETAIL_LEVEL ? REGIONAL_EDGE : DETAIL_EDGE;
        }
    }

    /**
     * For a wrapping world the bounds can lie outside the world rectangle while the key names the
     * wrapped column.
     */
    record Piece(Key key, Rectangle bounds) {}
    record Plan(List<Piece> coarse, List<Piece> fine) {}

    static boolean supports(GarsaVexConfig config) {
        return XaeroPreviewProfile.supports(config);
    }

    /**
     * Hashes the listed configuration values with SHA-256, so a change to any of them resolves to
     * a different resource directory; tileX is the level-0 column.
     */
    static String overviewResource(GarsaVexConfig config, int tileX) {
        GeographicClimateConfig climate = config.climate();
        String keys = String.join("|", OVERVIEW_VERSION, config.datasetId(),
                Double.toString(config.scale()), Integer.toString(config.wrapPolicy()),
                Integer.toString(config.biomeVersion()), config.ecosystemId(),
                config.environmentId(), config.mountainId(), config.hydrologyId(),
                Integer.toString(config.hydrologyVersion()), climate.datasetId(),
                Integer.toString(climate.referenceMonth()),
                Boolean.toString(climate.seasonalSnowReference()),
                Boolean.toString(climate.geographicTemperature()));
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(keys.getBytes(StandardCharsets.UTF_8)));
            return "/assets/garsavex/map-preview/" + OVERVIEW_VERSION + "/" + hash + "/" + tileX + ".rgba";
        } catch (NoSuchAlgorithmException unsupportedJre) {
            throw new IllegalStateException("SHA-256 unavailable for map preview", unsupportedJre);
        }
    }

    /**
     * Returns null when no prebuilt tile exists, which prepare records as unavailable; a resource
     * that is too short, too long or unreadable throws instead.
     */
    static int[] loadOverview(GarsaVexConfig config, int tileX) {
        try (InputStream input = PreviewTiles.class.getResourceAsStream(overviewResource(config, tileX))) {
            if (input == null) return null;
            int length = OVERVIEW_EDGE * OVERVIEW_EDGE;
            // Read one extra byte so an oversized resource is rejected too.
            byte[] bytes = input.readNBytes(length * Integer.BYTES + 1);
            if (bytes.length != length * Integer.BYTES) throw new IOException("Unexpected overview tile length");

            int[] result = new int[length];
            // ByteBuffer defaults to big-endian, so each pixel is read as four bytes, most
            // significant first.
            ByteBuffer.wrap(bytes).asIntBuffer().get(result);
            return result;
        } catch (IOException failure) {
            throw new IllegalStateException("Unable to read map overview tile", failure);
        }
    }

    /**
     * Maps tile keys to block rectangles over the world extent, from latitude 90 at the north edge
     * to latitude -90 at the south edge.
     */
    static final class Grid {
        private final boolean wraps;
        private final Rectangle world;

        Grid(GarsaVexConfig config) {
            if (!supports(config)) throw new IllegalArgumentException("Unsupported map projection");
            CoordinateMapper mapper = new CoordinateMapper(config.scale());
            // Wrap policy 1 lets columns repeat past either edge; with any other policy, columns
            // outside the world are clipped away.
            wraps = config.wrapPolicy() == 1;
            double halfWidth = wraps
                    ? EarthCylinderLayout.fromMapper(mapper).maxBlockX()
                    : mapper.geoToBlock(0, 180).x();
            world = new Rectangle(-halfWidth, mapper.geoToBlock(90, 0).z(),
                    halfWidth, mapper.geoToBlock(-90, 0).z());
        }

        Plan visible(Rectangle view) {
            if (!view.valid()) return new Plan(List.of(), List.of());
            int level = 0;
            double w = view.east - view.west, h = view.south - view.north;
            // Descend while the next level's tiles still span at most five per axis of the view.
            for (; level < MAX_LEVEL; level++) {
                // Example, ignoring height: a view one eighth of the world wide gives scales 0.5,
                // 1, 2 and 4 for levels 1 to 4, then 8 for level 5, so the loop stops at level 4.
                double scale = Math.max(w / width(level + 1), h / height(level + 1));
                if (scale > 5.0) break;
            }
            // Coarse tiles two levels up stay visible beneath fine tiles still loading; level 0 is
            // always the bottom layer, and coarse is added only when it is local, so level 0 is
            // never listed twice.
            int coarse = Math.max(0, level - 2);
            var layers = new ArrayList<Piece>(pieces(view, 0));
            if (local(coarse)) layers.addAll(pieces(view, coarse));
            return new Plan(List.copyOf(layers),
                    local(level) ? pieces(view, level) : List.of());
        }

        private List<Piece> pieces(Rectangle view, int level) {
            // Level L has 2^L rows and 2^(L+1) columns, so tiles are square when the world is
            // twice as wide as tall.
            int rows = 1 << level, columns = 2 * rows;
            int left = begin(view.west, world.west, width(level));
            int right = end(view.east, world.west, width(level));
            // Rows never wrap; they are clamped to the world's north and south edges.
            int top = Math.max(0, begin(view.north, world.north, height(level)));
            int bottom = Math.min(rows, end(view.south, world.north, height(level)));
            if (!wraps) {
                left = Math.max(0, left);
                right = Math.min(columns, right);
            }
            // Computed as a long; a view over more than 36 tiles yields no tiles at this level
            // rather than a partial set.
            long count = (long) (right - left) * (bottom - top);
            if (right <= left || bottom <= top || count > MAX_VISIBLE_TILES) return List.of();

            var out = new ArrayList<Piece>();
            for (int z = top; z < bottom; z++) {
                for (int x = left; x < right; x++) {
                    // The key wraps the column but the bounds keep the raw column, so a wrapped
                    // copy is drawn where the view sees it.
                    out.add(new Piece(new Key(level, Math.floorMod(x, columns), z), bounds(level, x, z)));
                }
            }
            return List.copyOf(out);
        }

        Rectangle bounds(Key key) {
            return bounds(key.level, key.x, key.z);
        }

        private Rectangle bounds(int level, int x, int z) {
            double w = width(level), h = height(level);
            return new Rectangle(world.west + x * w, world.north + z * h,
                    world.west + (x + 1) * w, world.north + (z + 1) * h);
        }

        /**
         * Level 0 splits the width in two and leaves the height whole; each further level halves
         * both.
         */
        private double width(int level) { return (world.east - world.west) / (2 << level); }
        private double height(int level) { return (world.south - world.north) / (1 << level); }
        private boolean local(int level) { return level > 0 && width(level) <= MAX_LOCAL_TILE_WIDTH; }
        /**
         * floor here and ceil in end include every tile the view only partly overlaps.
         */
        private static int begin(double value, double start, double size) { return (int) Math.floor((value - start) / size); }
        private static int end(double value, double start, double size) { return (int) Math.ceil((value - start) / size); }
    }

    /**
     * Renders one tile by mapping each pixel centre to a latitude and longitude and choosing an
     * ocean, inland water or land colour; throws CancellationException when the worker thread is
     * interrupted.
     */
    static int[] sample(GarsaVexConfig config, Key key, Rectangle bounds) {
        int edge = key.edge();
        var geography = EarthGeoData.require(config);
        CoordinateMapper mapper = geography.mapper();
        var ecosystems = GeographicEcosystems.require(config.ecosystemId());
        var mountains = GeographicMountains.require(config.mountainId());
        var environment = GeographicEnvironment.require(config.environmentId());
        double dx = (bounds.east - bounds.west) / edge;
        double dz = (bounds.south - bounds.north) / edge;
        // Freshwater data is used only when pixels are at most 48 blocks apart; coarser tiles fall
        // back to the ecosystem's water share.
        GeographicHydrology hydrology = Math.max(dx, dz) <= 48
                ? GeographicHydrology.require(config.hydrologyId(), config.scale())
                : null;
        int[] colors = new int[edge * edge];
        for (int pixel = 0; pixel < colors.length; pixel++) {
            // Checked once per row, so cancel(true) on the task's future stops it within one row.
            if (pixel % edge == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
            // Overview tiles are filled in Morton (Z-order), other tiles row by row.
            int ix = key.level == 0 ? Integer.compress(pixel, MORTON_X_BITS) : pixel % edge;
            // For pixel 6 (binary 0110) the even bits give ix 2 and the odd bits give iz 1; colors
            // is still indexed row-major, so only the order of work changes.
            int iz = key.level == 0 ? Integer.compress(pixel, MORTON_X_BITS << 1) : pixel / edge;
            // Samples each pixel at its centre.
            double x = bounds.west + (ix + 0.5) * dx;
            double z = bounds.north + (iz + 0.5) * dz;
            GeoCoordinate point = mapper.blockToGeo(x, z);
            int blockX = (int) Math.floor(x), blockZ = (int) Math.floor(z);
            double distance = geography.contains(blockX, blockZ)
                    ? geography.signedCoastDistanceAtCell(blockX, blockZ) : -200;
            int rgb;
            if (distance < 0) {
                var ocean = EarthClimate.geographic(point.latitude(), point.longitude(), environment);
                // The offshore distance given to the biome choice is capped at 56.
                String biome = EarthClimate.oceanBiome(ocean, Math.min(56, -distance), ocean.variety());
                int base = biome.contains("frozen") ? 0x9EBFC4
                        : biome.contains("warm") ? 0x417E9B : DEEP_WATER;
                // Fades from shallow to the climate-based deep colour over the first 22 blocks
                // offshore; at -11 the mix is half each.
                rgb = blend(SHALLOW_WATER, base, Math.min(1, -distance / 22));
            } else {
                GeographicHydrology.Sample freshwater = hydrology == null
                        ? null : hydrology.sample(config, blockX, blockZ);
                // Water of kind 1 also counts slightly past its mapped edge, within half a pixel
                // width capped at 12 blocks.
                boolean mappedWater = freshwater != null && (freshwater.water()
                        || (freshwater.kind() == 1 && freshwater.distance() > -Math.min(12, dx / 2)));
                boolean largeInlandWater = hydrology == null
                        && distance > 25 && ecosystems.sample(point.latitude(), point.longitude()).water() > 0.65;
                if (mappedWater || largeInlandWater) {
                    rgb = INLAND_WATER;
                } else {
                    var relief = mountains.sample(point.latitude(), point.longitude());
                    String biome = EarthEcosystemClimate.decision(point.latitude(), point.longitude(), config).biome();
                    int color = terrainColor(biome);
                    // Flat ground keeps a factor of 0.89; relief of 2250 adds 0.5, capped at 0.26,
                    // giving 1.15 before the ridge term, and the total is held in 0.72 to 1.21.
                    double shade = Math.clamp(0.89 + relief.ridge() * 0.00008
                            + Math.min(0.26, relief.relief() / 4500.0), 0.72, 1.21);
                    rgb = shade(color, shade);
                    // Land within two blocks of the coast, or a quarter pixel on coarse tiles,
                    // gets a 26 percent beach tint.
                    if (distance <= Math.max(2, dx / 4)) rgb = blend(rgb, 0xB5AFA0, 0.26);
                }
            }
            // Opaque alpha with red and blue swapped for the texture's ABGR layout.
            colors[iz * edge + ix] = 0xff000000 | ((rgb & 0xff) << 16) | (rgb & 0xff00) | (rgb >> 16);
        }
        return colors;
    }

    /**
     * Biomes not listed, plains among them, fall back to a generic green.
     */
    private static int terrainColor(String biome) {
        return switch (biome) {
            case "taiga", "dark_forest" -> 0x3D5F46;
            case "snowy_taiga" -> 0x9DAD9A;
            case "snowy_plains", "snowy_slopes", "frozen_peaks" -> 0xDCDED7;
            case "meadow", "grove" -> 0x899B75;
            case "jungle", "bamboo_jungle" -> 0x3D663A;
            case "sparse_jungle", "forest", "birch_forest" -> 0x63844F;
            case "swamp", "mangrove_swamp" -> 0x677753;
            case "desert", "badlands", "wooded_badlands" -> 0xC5AB77;
            case "stony_peaks", "jagged_peaks" -> 0x9E9282;
            case "savanna" -> 0xA4A469;
            default -> 0x849961;
        };
    }

    /**
     * Interpolates each 8-bit channel linearly, returning a at amount 0 and b at 1; inputs must be
     * 24-bit with no alpha, since the top channel is read with an unmasked shift.
     */
    private static int blend(int a, int b, double amount) {
        return (int) Math.round((a >> 16) * (1 - amount) + (b >> 16) * amount) << 16
                | (int) Math.round(((a >> 8) & 0xff) * (1 - amount) + ((b >> 8) & 0xff) * amount) << 8
                | (int) Math.round((a & 0xff) * (1 - amount) + (b & 0xff) * amount);
    }

    /**
     * Scales each channel and caps it at 255, so 0x808080 with ratio 1.5 becomes 0xC0C0C0 and
     * bright channels saturate.
     */
    private static int shade(int rgb, double ratio) {
        return Math.min(255, (int) Math.round((rgb >> 16) * ratio)) << 16
                | Math.min(255, (int) Math.round(((rgb >> 8) & 0xff) * ratio)) << 8
                | Math.min(255, (int) Math.round((rgb & 0xff) * ratio));
    }

    private PreviewTiles() {}
}
