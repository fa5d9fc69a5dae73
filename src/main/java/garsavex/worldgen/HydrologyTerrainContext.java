/*
 * Holds three terrain queries and two seeded noise fields for one freshwater marker, along with
 * the resolver that uses them. The legacy query is built in the constructor, while the approved
 * and intended queries and the bed floor arrive later through a single bind call; every accessor
 * that needs them throws until then. Head resolution is forwarded to HydrologyHeadResolver, which
 * is given this context and so can call back into its height and noise methods.
 */
package garsavex.worldgen;

import garsavex.geo.GeographicHydrology;

import java.util.Objects;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Seeded terrain context of one freshwater marker. It answers what the terrain looked like before
 * hydrology shaped it: the legacy terrain (the marker's input with any surface-cave guard removed),
 * and, once bound, the approved and intended pre-hydrology terrain of the newer inland policies. It
 * also supplies the seeded detail noise of beds and banks, and hands head resolution to its
 * HydrologyHeadResolver.
 */
public final class HydrologyTerrainContext {
    /** Modeled bed floor of a freshwater sample, as EarthHydrologyDensity.bedFloor computes it. */
    @FunctionalInterface
    public interface BedFloor {
        /**
         * Takes the column's x and z with its sample and returns the floor height as a double; the
         * context only stores it and forwards calls to it.
         */
        double at(int x, int z, GeographicHydrology.Sample sample);
    }

    /**
     * Detail wavelength of about 32 blocks with one finer octave. Values stay within about
     * plus or minus 2.
     */
    private static final NormalNoise.NoiseParameters DETAIL = new NormalNoise.NoiseParameters(-5, 1.0, 0.5);
    /** Bed variation grows a quarter block per block of depth, up to a depth of 6. */
    private static final double BED_VARIATION_PER_DEPTH = 0.25;
    private static final int BED_VARIATION_DEPTH_LIMIT = 6;

    /**
     * Terrain of the marker's input without the surface-cave guard; final, so it is available from
     * construction on.
     */
    private final ApprovedTerrainQuery legacy;
    /**
     * Both noises use the DETAIL parameters but are seeded from different hashed names, so bank
     * detail and bed variation are independent fields.
     */
    private final NormalNoise detail;
    private final NormalNoise bed;
    private final HydrologyHeadResolver resolver;
    /**
     * volatile so worldgen threads reading without a lock see the values bound by the synchronized
     * writer; null means not yet bound.
     */
    private volatile ApprovedTerrainQuery approved;
    private volatile ApprovedTerrainQuery intended;
    private volatile BedFloor bedFloor;

    /**
     * The source is the unseeded marker from the settings. Its legacy input is seeded here through
     * its own native query, so the legacy terrain never reads the surface-cave guard, which is bound
     * later and itself reads this context.
     */
    public HydrologyTerrainContext(NoiseGeneratorSettings settings,
                                   HolderGetter<NormalNoise.NoiseParameters> lookup,
                                   long seed,
                                   EarthHydrologyDensity source) {
        // Fails before any noise is built if the marker is missing.
        Objects.requireNonNull(source);
        DensityFunction legacyInput = EarthSurfaceCaveDensity.legacyInput(source.input());
        // The stripped input is captured once, so every time the query asks its supplier it gets
        // the same guard-free function.
        this.legacy = new ApprovedTerrainQuery(settings, lookup, seed, () -> legacyInput);
        // One positional factory from the world seed; each noise is forked from it by a fixed
        // name, so the same seed always gives the same detail and bed fields.
        PositionalRandomFactory random = new XoroshiroRandomSource(seed).forkPositional();
        this.detail = NormalNoise.create(random.fromHashOf("garsavex:hydrology_detail"), DETAIL);
        this.bed = NormalNoise.create(random.fromHashOf("garsavex:hydrology_bed"), DETAIL);
        // this reaches the resolver while the constructor is still running, though only after
        // every final field is set; anything the resolver asks of approved, intended or bedFloor
        // throws until binding.
        this.resolver = new HydrologyHeadResolver(this, source.config());
    }

    /** A copy of the router with only the final density replaced. */
    public static NoiseRouter routerWithFinal(NoiseRouter router, DensityFunction finalDensity) {
        // NoiseRouter is an immutable record, so replacing one slot means passing all fifteen in
        // order; finalDensity goes twelfth, right after initialDensityWithoutJaggedness, and a
        // null one throws here.
        return new NoiseRouter(router.barrierNoise(), router.fluidLevelFloodednessNoise(),
            router.fluidLevelSpreadNoise(), router.lavaNoise(), router.temperature(),
            router.vegetation(), router.continents(), router.erosion(), router.depth(),
            router.ridges(), router.initialDensityWithoutJaggedness(), Objects.requireNonNull(finalDensity),
            router.veinToggle(), router.veinRidged(), router.veinGap());
    }

    /**
     * Settings for height scans only. Ore veins never decide whether a block is air or solid, so
     * they are switched off; shape, blocks, sea level and aquifers stay as saved, because the
     * marine aquifer decides where the sea is.
     */
    public static NoiseGeneratorSettings heightQuerySettings(NoiseGeneratorSettings settings) {
        // The tenth argument, oreVeinsEnabled, is the only value changed; every other field is
        // copied through its accessor in constructor order.
        return new NoiseGeneratorSettings(settings.noiseSettings(), settings.defaultBlock(),
            settings.defaultFluid(), settings.noiseRouter(), settings.surfaceRule(),
            settings.spawnTarget(), settings.seaLevel(), settings.disableMobGeneration(),
            settings.aquifersEnabled(), false, settings.useLegacyRandomSource());
    }

    /**
     * One-shot binding of the guarded pre-hydrology terrain, for inland policies above 0. A second
     * bind throws rather than swapping the terrain under cached heads.
     */
    public synchronized void bindPreHydrologyTerrain(ApprovedTerrainQuery approved,
                                                     ApprovedTerrainQuery intended,
                                                     BedFloor bedFloor) {
        // approved doubles as the bound flag and is written last, so a null intended or bedFloor
        // throws before the context counts as bound.
        if (this.approved != null) throw new IllegalStateException("Pre-hydrology terrain already bound");
        this.intended = Objects.requireNonNull(intended);
        this.bedFloor = Objects.requireNonNull(bedFloor);
        this.approved = Objects.requireNonNull(approved);
    }

    public ApprovedTerrainQuery approvedTerrain() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        ApprovedTerrainQuery value = approved;
        if (value == null) throw new IllegalStateException("Pre-hydrology approved terrain not bound");
        return value;
    }

    private ApprovedTerrainQuery intendedTerrain() {
        ApprovedTerrainQuery value = intended;
        if (value == null) throw new IllegalStateException("Pre-hydrology intended terrain not bound");
        return value;
    }

    /** First air above the highest solid block of the legacy terrain. */
    public int firstAir(int x, int z) {
        // Water does not count here, so over a sea or lake this stops at the bottom, while
        // surfaceFirstAir stops at the water's top.
        return legacy.solidFirstAir(x, z);
    }

    /** First air above the highest non-air block of the legacy terrain, sea water included. */
    public int surfaceFirstAir(int x, int z) {
        return legacy.surfaceFirstAir(x, z);
    }

    /** Smooth seeded noise shaping beds and banks; finite and within about plus or minus 2. */
    public double detail(int x, int z) {
        // Sampled at y = 0, so the field is two-dimensional and the same at every height of a
        // column.
        return detail.getValue(x, 0.0, z);
    }

    /**
     * Additive bed floor offset. It grows with the water depth, so a one-block stream varies by a
     * fraction of a block and a six-block river by up to about two.
     */
    public double bedVariation(int x, int z, int depth) {
        // Depth is clamped to 0 through 6. Example: depth 4 with bed noise 1.2 gives 0.25 × 4 ×
        // 1.2 = 1.2 blocks; depth 10 counts as 6, giving at most 1.5 times the noise, and a depth
        // of 0 or below gives no offset.
        int limited = Math.max(0, Math.min(depth, BED_VARIATION_DEPTH_LIMIT));
        return BED_VARIATION_PER_DEPTH * limited * bed.getValue(x, 0.0, z);
    }

    public GeographicHydrology.Sample resolve(int x, int z, GeographicHydrology.Sample raw) {
        return resolver.resolve(x, z, raw);
    }

    public GeographicHydrology.Sample resolveInland(int x, int z, GeographicHydrology.Sample raw) {
        return resolver.resolveInland(x, z, raw);
    }

    public double inlandCorrectionWeight(int x, int z) {
        return resolver.inlandCorrectionWeight(x, z);
    }

    /** Whether the approved terrain reaches the bed floor, so a lining there stays in ground. */
    public boolean inlandLiningSupported(int x, int z, double floor) {
        // Throws IllegalStateException through approvedTerrain if called before binding.
        return HydrologyHeadResolver.bedFits(approvedTerrain().solidFirstAir(x, z), floor);
    }

    /** Whether the intended, cave-free terrain reaches the bed floor. */
    public boolean intendedBedFits(int x, int z, double floor) {
        // Same test as inlandLiningSupported but against the intended query, so the two can
        // disagree where the approved terrain differs from the cave-free one.
        return HydrologyHeadResolver.bedFits(intendedTerrain().solidFirstAir(x, z), floor);
    }

    /** Modeled bed floor of a sample, from the bound seeded marker. */
    public double inlandBedFloor(int x, int z, GeographicHydrology.Sample sample) {
        // Same single read of the volatile field as the terrain accessors.
        BedFloor value = bedFloor;
        if (value == null) throw new IllegalStateException("Pre-hydrology bed floor not bound");
        return value.at(x, z, sample);
    }
}
