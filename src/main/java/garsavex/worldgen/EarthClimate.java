/*
 * Turns latitude and longitude into a small climate record, then into vanilla biome names.
 * geographic builds the record by sampling a GeographicEnvironment at a noise-warped point and
 * adding Gaussian regional bumps, and its result feeds geographicLandBiome. sample builds the
 * record from given temperature, moisture and variety, and its result feeds landBiome. oceanBiome
 * reads either kind of record. coherent is seeded gradient noise on a lattice rotated 30 degrees:
 * gradient hashes each lattice corner and fade smooths the blend.
 */
package garsavex.worldgen;

import garsavex.geo.GeographicEnvironment;
import garsavex.util.MathUtils;

public final class EarthClimate {
    /**
     * A larger effectiveLatitude means colder in every biome rule below. The four-argument form
     * leaves boreal, tundra and arid at zero, so geographicLandBiome sees no pull from them.
     */
    public record Environment(double effectiveLatitude, double moisture, double variety, double rockiness, double boreal, double tundra, double arid) {
        public Environment(double effectiveLatitude, double moisture, double variety, double rockiness) { this(effectiveLatitude, moisture, variety, rockiness, 0, 0, 0); }
    }
    public record NoiseCoordinates(int x, int z) {}

    private EarthClimate() {}

    /**
     * Floors the block position times blocksPerKilometre over 1000. With 1 block per kilometre,
     * blockX 2500 gives 2 and blockX -1 gives -1, not 0.
     */
    public static NoiseCoordinates noiseCoordinates(double blockX, double blockZ, double blocksPerKilometre) {
        return new NoiseCoordinates((int) Math.floor(blockX * blocksPerKilometre / 1000), (int) Math.floor(blockZ * blocksPerKilometre / 1000));
    }

    /**
     * Gaussian bump that is 1 at the centre and about 0.61 one scale away along one axis; centres
     * and scales are in degrees.
     */
    private static double region(double latitude, double longitude, double latitudeCenter, double longitudeCenter, double latitudeScale, double longitudeScale) {
        double latitudeOffset = (latitude - latitudeCenter) / latitudeScale;
        double longitudeOffset = (longitude - longitudeCenter) / longitudeScale;
        return StrictMath.exp(-0.5 * (longitudeOffset * longitudeOffset + latitudeOffset * latitudeOffset));
    }

    public static double coherent(double latitude, double longitude, double wavelengthKilometres, long seed) {
        // Degrees are scaled by 111.195 and divided by the wavelength, so one lattice cell spans
        // wavelengthKilometres; u and v then rotate the grid 30 degrees.
        double eastKilometres = longitude * 111.195 / wavelengthKilometres;
        double northKilometres = latitude * 111.195 / wavelengthKilometres;
        double u = 0.8660254037844386 * eastKilometres + 0.5 * northKilometres;
        double v = -0.5 * eastKilometres + 0.8660254037844386 * northKilometres;
        int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
        double fx = u - x0, fy = v - y0;
        double sx = fade(fx), sy = fade(fy);
        // Bilinear blend of the four corner gradients with faded weights. At any lattice point the
        // corner gradient is zero and the other corners have zero weight, so the value there is 0;
        // the 1.4 gain is clamped back into [-1, 1].
        return MathUtils.clamp(MathUtils.lerp(sy, MathUtils.lerp(sx, gradient(x0, y0, fx, fy, seed), gradient(x0 + 1, y0, fx - 1, fy, seed)), MathUtils.lerp(sx, gradient(x0, y0 + 1, fx, fy - 1, seed), gradient(x0 + 1, y0 + 1, fx - 1, fy - 1, seed))) * 1.4, -1, 1);
    }

    /**
     * Quintic 6t^5 - 15t^4 + 10t^3, which maps 0 to 0 and 1 to 1 with zero slope at both ends, so
     * cell edges show no creases.
     */
    private static double fade(double value) { return value * value * value * (value * (value * 6 - 15) + 10); }

    // Hashes the lattice corner and picks one of eight gradient directions.
    private static double gradient(int x, int y, double dx, double dy, long seed) {
        long h = x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + seed;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L; h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL; h ^= h >>> 31;
        // The low three bits pick an axis or a diagonal; diagonals are scaled by 1/sqrt(2) so all
        // eight gradients have unit length.
        return switch ((int) h & 7) { case 0 -> dx; case 1 -> -dx; case 2 -> dy; case 3 -> -dy; case 4 -> (dx + dy) * 0.7071067811865476; case 5 -> (dx - dy) * 0.7071067811865476; case 6 -> (-dx + dy) * 0.7071067811865476; default -> (-dx - dy) * 0.7071067811865476; };
    }

    public static Environment geographic(double latitude, double longitude, GeographicEnvironment environment) {
        // Each noise layer uses EarthGlobalClimate.coherent for a global environment and the local
        // coherent otherwise, with the same wavelength and seed.
        double variety = environment.global() ? EarthGlobalClimate.coherent(latitude, longitude, 180, 24278652490107969L) : coherent(latitude, longitude, 180, 24278652490107969L);
        double localVariety = environment.global() ? EarthGlobalClimate.coherent(latitude, longitude, 700, 76146856446028L) : coherent(latitude, longitude, 700, 76146856446028L);
        // With the local noise, clamped to [-1, 1], the point where fields are read moves at most
        // .035 degrees in latitude and .06 in longitude.
        double warpLatitude = .035 * (environment.global() ? EarthGlobalClimate.coherent(latitude, longitude, 120, 14237L) : coherent(latitude, longitude, 120, 14237L));
        double warpLongitude = .06 * (environment.global() ? EarthGlobalClimate.coherent(latitude, longitude, 120, 82431L) : coherent(latitude, longitude, 120, 82431L));
        var fields = environment.sample(latitude + warpLatitude, longitude + warpLongitude);
        double atlanticOceanicEnvelope = region(latitude, longitude, 62, -4, 12, 12);
        double mediterranean = region(latitude, longitude, 38, 14, 4, 14);
        // A global environment mirrors both hemispheres through the absolute latitude. The bump
        // centred at latitude 62, longitude -4 lowers the value by up to 3.5 and the Mediterranean
        // bump by up to 2, so those areas read warmer.
        double temperature = (environment.global() ? Math.abs(latitude) : latitude) - 3.5 * atlanticOceanicEnvelope - 2 * mediterranean + 2.2 * localVariety + .7 * variety;
        double moisture = fields.forest() + .09 * variety + .03 * (environment.global() ? EarthGlobalClimate.coherent(latitude, longitude, 90, 63712L) : coherent(latitude, longitude, 90, 63712L));
        double rockiness = MathUtils.clamp(fields.rock() + .25 + .28 * (environment.global() ? EarthGlobalClimate.coherent(latitude, longitude, 140, 8237L) : coherent(latitude, longitude, 140, 8237L)), 0, 1);
        return new Environment(temperature, moisture, variety, rockiness, fields.boreal(), fields.tundra(), fields.arid());
    }

    public static String geographicLandBiome(Environment environment) {
        // Checks run in order and the first match wins, so desert overrides every other result.
        if (environment.arid() + .07 * environment.variety() > .55) return "desert";
        if (environment.moisture() < .4 + .035 * environment.variety()) return environment.tundra() > .65 ? "snowy_plains" : "plains";
        if (environment.tundra() > .65) return "snowy_taiga";
        if (environment.boreal() + .08 * environment.variety() > .4) return "taiga";
        if (environment.moisture() > .86 && environment.variety() > .4) return "dark_forest";
        return environment.variety() < -.28 ? "birch_forest" : "forest";
    }

    public static Environment sample(double latitude, double longitude, double temperature, double moisture, double variety) {
        // tanh squashes each input into (-1, 1); temperature 1 gives warmth of about 0.95.
        double warmth = StrictMath.tanh(temperature * 1.8);
        double wetness = StrictMath.tanh(moisture * 1.8);
        double local = StrictMath.tanh(variety * 1.5);

        double baltic = region(latitude, longitude, 59, 22, 4, 8);
        double mediterranean = region(latitude, longitude, 38, 14, 4, 14);
        double atlantic = region(latitude, longitude, 55, -12, 9, 12);

        // Warmth lowers the effective latitude by up to 4.5 and wetness raises it by up to 2. The
        // Baltic bump adds up to 1.5, while the Mediterranean and Atlantic bumps subtract.
        double effective = latitude - 4.5 * warmth + 2 * wetness + 1.5 * baltic - 2 * mediterranean - 1.2 * atlantic;
        double boreal = region(latitude, longitude, 61, 21, 8, 12);
        double relativeMoisture = .65 * wetness + .35 + .55 * boreal;
        return new Environment(effective, relativeMoisture, local, MathUtils.clamp(.5 + .5 * local, 0, 1));
    }

    public static String landBiome(Environment environment) {
        // Effective latitude 67 with variety 1 gives a drift of 68.8, which reaches the snowy band
        // at 68.5.
        double drift = environment.effectiveLatitude() + 1.8 * environment.variety();
        boolean open = environment.moisture() + .18 * environment.variety() < .13;
        if (drift >= 68.5) return open ? "snowy_plains" : "snowy_taiga";
        if (open) return "plains";
        if (drift >= 61.5) return "taiga";
        if (environment.moisture() > .85 && environment.variety() > .55 && drift < 60) return "dark_forest";
        return environment.variety() < -.2 ? "birch_forest" : "forest";
    }

    public static String oceanBiome(Environment environment, double openOceanDepth, double bathymetryDetail) {
        double temperature = environment.effectiveLatitude();
        String surface = temperature >= 74.5 ? "frozen_ocean" :
                temperature >= 57.8 ? "cold_ocean" :
                        temperature <= 29 ? "warm_ocean" :
                                temperature <= 44.5 ? "lukewarm_ocean" : "ocean";
        // Bands run 74.5 and up frozen, 57.8 and up cold, 29 and below warm, 44.5 and below
        // lukewarm, else ocean. The depth threshold stays within 30 ± 5 when variety lies in [-1,
        // 1]. Effective 50 with depth 35 and zero variety and detail gives deep_ocean; warm ocean
        // never gets the deep_ prefix.
        boolean deep = openOceanDepth > 30 + 3 * environment.variety() + 2 * StrictMath.tanh(bathymetryDetail);
        return deep && !surface.equals("warm_ocean") ? "deep_" + surface : surface;
    }
}
