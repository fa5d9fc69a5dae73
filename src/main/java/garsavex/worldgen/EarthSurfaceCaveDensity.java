/*
 * Wraps an input density and a reference density, and can only raise the result toward the
 * reference where the reference is positive. The seed context is not part of the codec, so a
 * decoded instance needs bind before compute reaches caveWeight. The static helpers walk a spine
 * of holders, hydrology wrappers and ocean constraints to find the marker. They can rebuild that
 * spine with the marker replaced by either its input or its reference.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Marker that blends the surface-cave input density toward a reference density by a seed-bound cave weight.
 * The seed context can be bound at most once.
 */
public final class EarthSurfaceCaveDensity implements DensityFunction {
    /**
     * intRange(1, 1) accepts only policy version 1, and the constructor checks the same rule
     * again.
     */
    public static final MapCodec<EarthSurfaceCaveDensity> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 1).fieldOf("policy_version").forGetter(EarthSurfaceCaveDensity::policyVersion),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input").forGetter(EarthSurfaceCaveDensity::input),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("reference").forGetter(EarthSurfaceCaveDensity::reference)
    ).apply(i, EarthSurfaceCaveDensity::new));
    private static final KeyDispatchDataCodec<EarthSurfaceCaveDensity> HOLDER = KeyDispatchDataCodec.of(CODEC);

    private final int policyVersion;
    private final DensityFunction input;
    private final DensityFunction reference;
    /**
     * Volatile so that threads calling compute see a value set by bind. mapAll copies it into
     * rebuilt nodes, so a binding survives visitor passes.
     */
    private volatile SurfaceCaveContext context;

    public EarthSurfaceCaveDensity(int policyVersion, DensityFunction input, DensityFunction reference) {
        this(policyVersion, input, reference, null);
    }

    /**
     * Rejects a marker already reachable on either child's spine, so markers never nest. find
     * itself throws if a spine is deeper than 32 steps.
     */
    private EarthSurfaceCaveDensity(int policyVersion, DensityFunction input, DensityFunction reference, SurfaceCaveContext context) {
        if (policyVersion != 1) {
            throw new IllegalArgumentException("Unsupported saved surface-cave policy: " + policyVersion);
        }
        this.policyVersion = policyVersion;
        this.input = Objects.requireNonNull(input);
        this.reference = Objects.requireNonNull(reference);
        this.context = context;
        if (find(input) != null || find(reference) != null) {
            throw new IllegalArgumentException("Recursive surface-cave reference/input marker");
        }
    }

    public int policyVersion() {
        return policyVersion;
    }

    public DensityFunction input() {
        return input;
    }

    public DensityFunction reference() {
        return reference;
    }

    /**
     * Synchronized so that two concurrent binds cannot both pass the null check; the later one
     * throws.
     */
    public synchronized void bind(SurfaceCaveContext value) {
        if (context != null) {
            throw new IllegalStateException("Surface-cave seed context already bound");
        }
        context = Objects.requireNonNull(value);
    }

    public SurfaceCaveContext context() {
        SurfaceCaveContext value = context;
        if (value == null) {
            throw new IllegalStateException("Surface-cave seed context not initialized");
        }
        return value;
    }

    public double caveWeight(DensityFunction.FunctionContext pos) {
        return context().caveWeight(pos);
    }

    /**
     * If unbound, the exterior check is skipped and caveWeight then throws once the blend is
     * reached. Example: original -0.2, intended 0.6, weight 0.25 gives 0.6 + (-0.8)(0.25) = 0.4.
     * Weight 1 keeps the input and weight 0 returns the reference.
     */
    @Override
    public double compute(DensityFunction.FunctionContext pos) {
        double original = input.compute(pos);
        SurfaceCaveContext bound = context;
        if (bound != null && bound.exteriorDensityUnused(pos)) {
            return original;
        }
        double intended = reference.compute(pos);
        if (intended <= 0.0 || original >= intended) {
            return original;
        }
        double weight = caveWeight(pos);
        if (weight >= 1.0) {
            return original;
        }
        if (weight <= 0.0) {
            return intended;
        }
        return intended + (original - intended) * weight;
    }

    @Override
    public void fillArray(double[] values, DensityFunction.ContextProvider applier) {
        applier.fillAllDirectly(values, this);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(new EarthSurfaceCaveDensity(policyVersion, input.mapAll(visitor), reference.mapAll(visitor), context));
    }

    @Override
    public double minValue() {
        return Math.min(input.minValue(), reference.minValue());
    }

    @Override
    public double maxValue() {
        return Math.max(input.maxValue(), reference.maxValue());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return HOLDER;
    }

    /**
     * Follows only holders, hydrology and ocean wrappers. Any other node ends the search with
     * null, and more than 32 steps throws.
     */
    public static EarthSurfaceCaveDensity find(DensityFunction value) {
        for (int depth = 0; depth < 32; depth++) {
            if (value instanceof EarthSurfaceCaveDensity surface) {
                return surface;
            }
            if (value instanceof DensityFunctions.HolderHolder holder) {
                value = holder.function().value();
            } else if (value instanceof EarthHydrologyDensity hydro) {
                value = hydro.input();
            } else if (value instanceof EarthOceanConstraint ocean) {
                value = ocean.input();
            } else {
                return null;
            }
        }
        throw new IllegalStateException("Excessively nested surface-cave wrapper spine");
    }

    /**
     * Returns a rebuilt spine whose marker is replaced by its raw input, or the original value
     * when no marker exists.
     */
    public static DensityFunction legacyInput(DensityFunction value) {
        if (find(value) == null) {
            return value;
        }
        return strip(value, 0);
    }

    public static DensityFunction intendedInput(DensityFunction value) {
        if (find(value) == null) {
            return value;
        }
        return intended(value, 0);
    }

    /**
     * Recreates each wrapper with its own settings around the replaced child. Holder.direct means
     * the new tree does not point back at the original holder. Reaching any other node type means
     * the spine no longer matches what find saw.
     */
    private static DensityFunction intended(DensityFunction value, int depth) {
        if (depth >= 32) {
            throw new IllegalStateException("Excessively nested intended terrain wrapper spine");
        }
        if (value instanceof EarthSurfaceCaveDensity surface) {
            return surface.reference;
        }
        if (value instanceof DensityFunctions.HolderHolder holder) {
            return new DensityFunctions.HolderHolder(Holder.direct(intended(holder.function().value(), depth + 1)));
        }
        if (value instanceof EarthOceanConstraint ocean) {
            return new EarthOceanConstraint(ocean.config(), intended(ocean.input(), depth + 1), ocean.erosion(),
                    ocean.exteriorPolicy());
        }
        if (value instanceof EarthHydrologyDensity hydro) {
            return new EarthHydrologyDensity(hydro.config(), intended(hydro.input(), depth + 1), hydro.inlandPolicyVersion());
        }
        throw new IllegalStateException("Surface-cave spine changed while selecting intended terrain");
    }

    /**
     * Mirrors intended, except that the marker is swapped for its input.
     */
    private static DensityFunction strip(DensityFunction value, int depth) {
        if (depth >= 32) {
            throw new IllegalStateException("Excessively nested surface-cave wrapper spine");
        }
        if (value instanceof EarthSurfaceCaveDensity surface) {
            return surface.input;
        }
        if (value instanceof DensityFunctions.HolderHolder holder) {
            return new DensityFunctions.HolderHolder(Holder.direct(strip(holder.function().value(), depth + 1)));
        }
        if (value instanceof EarthOceanConstraint ocean) {
            return new EarthOceanConstraint(ocean.config(), strip(ocean.input(), depth + 1), ocean.erosion(),
                    ocean.exteriorPolicy());
        }
        if (value instanceof EarthHydrologyDensity hydro) {
            return new EarthHydrologyDensity(hydro.config(), strip(hydro.input(), depth + 1), hydro.inlandPolicyVersion());
        }
        throw new IllegalStateException("Surface-cave marker spine changed while removing new policy");
    }
}
