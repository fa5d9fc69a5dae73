// Stand-in for Minecraft's SurfaceRules: rules that pick the block at a position near the surface from
// conditions on the position (biome, steepness, water above, depth below the surface). Rules and
// conditions are written as JSON dispatched by the MATERIAL_RULE and MATERIAL_CONDITION registries.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SurfaceRules {
    protected SurfaceRules() {
    }

    static {
        // Only these three rule types and five condition types are registered in this stub;
        // Minecraft also registers the bandlands rule and conditions such as y_above,
        // noise_threshold and vertical_gradient, so JSON that uses those types finds no codec
        // here.
        Registry.register(BuiltInRegistries.MATERIAL_RULE, ResourceLocation.withDefaultNamespace("block"), BlockRuleSource.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_RULE, ResourceLocation.withDefaultNamespace("sequence"), SequenceRuleSource.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_RULE, ResourceLocation.withDefaultNamespace("condition"), TestRuleSource.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_CONDITION, ResourceLocation.withDefaultNamespace("biome"), BiomeConditionSource.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_CONDITION, ResourceLocation.withDefaultNamespace("not"), NotConditionSource.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_CONDITION, ResourceLocation.withDefaultNamespace("steep"), Steep.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_CONDITION, ResourceLocation.withDefaultNamespace("water"), WaterConditionSource.CODEC.codec());
        Registry.register(BuiltInRegistries.MATERIAL_CONDITION, ResourceLocation.withDefaultNamespace("stone_depth"), StoneDepthCheck.CODEC.codec());
    }

    /** Forces the game's rule and condition types into their registries. */
    public static void bootstrap() {
    }

    public static RuleSource state(BlockState state) {
        return new BlockRuleSource(state);
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return new TestRuleSource(condition, rule);
    }

    public static ConditionSource not(ConditionSource condition) {
        return new NotConditionSource(condition);
    }

    public static ConditionSource steep() {
        return Steep.INSTANCE;
    }

    @SafeVarargs
    public static ConditionSource isBiome(ResourceKey<Biome>... biomes) {
        return new BiomeConditionSource(List.of(biomes));
    }

    public interface SurfaceRule {
        /** The block for this position, or null to leave it to later rules. */
        BlockState tryApply(int x, int y, int z);
    }

    public interface Condition {
        boolean test();
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
        Codec<RuleSource> CODEC = Dispatch.lazy(true);

        KeyDispatchDataCodec<? extends RuleSource> codec();
    }

    public interface ConditionSource extends Function<Context, Condition> {
        Codec<ConditionSource> CODEC = Dispatch.lazy(false);

        KeyDispatchDataCodec<? extends ConditionSource> codec();
    }

    /** Dispatch codecs that load the game's types on first use (a separate class, so creating them loads nothing). */
    private static final class Dispatch {
        @SuppressWarnings("unchecked")
        static <T> Codec<T> lazy(boolean rules) {
            return new Codec<>() {
                private Codec<T> codec() {
                    bootstrap();
                    return rules
                            ? (Codec<T>) BuiltInRegistries.MATERIAL_RULE.byNameCodec().dispatch(
                                    (RuleSource rule) -> rule.codec().codec(), codec -> codec)
                            : (Codec<T>) BuiltInRegistries.MATERIAL_CONDITION.byNameCodec().dispatch(
                                    (ConditionSource condition) -> condition.codec().codec(), codec -> codec);
                }

                @Override
                public com.mojang.serialization.DataResult<T> read(com.mojang.serialization.DynamicOps<?> ops,
                        com.google.gson.JsonElement input) {
                    return codec().read(ops, input);
                }

                @Override
                public com.mojang.serialization.DataResult<com.google.gson.JsonElement> write(
                        com.mojang.serialization.DynamicOps<?> ops, T value) {
                    return codec().write(ops, value);
                }
            };
        }
    }

    public enum CaveSurface {
        CEILING, FLOOR;

        /**
         * An unknown name throws IllegalArgumentException from valueOf here instead of producing a
         * decoding error result, as Minecraft's string codec for this enum does.
         */
        static final Codec<CaveSurface> CODEC = Codec.STRING.xmap(
                name -> CaveSurface.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                surface -> surface.name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * What the rules see: the chunk being surfaced, the seeded noise, the biome lookup and the current
     * position with its depths below the surface and the water height above (Integer.MIN_VALUE for none).
     */
    public static final class Context {
        final ChunkAccess chunk;
        final RandomState randomState;
        final Function<BlockPos, Holder<Biome>> biomeGetter;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blockX;
        int blockY;
        int blockZ;
        /**
         * Stays 3 in this stub, because updateXZ only stores the coordinates; Minecraft recomputes
         * the surface depth from surface noise for each column. So the water and stone-depth
         * conditions here always see a depth of 3, e.g. a surface_depth_multiplier of -1 always
         * lowers the water limit by exactly 3.
         */
        int surfaceDepth = 3;
        int waterHeight = Integer.MIN_VALUE;
        int stoneDepthAbove;
        int stoneDepthBelow;

        public Context(RandomState randomState, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.randomState = randomState;
            this.chunk = chunk;
            this.biomeGetter = biomeGetter;
        }

        public void updateXZ(int x, int z) {
            blockX = x;
            blockZ = z;
        }

        public void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
            this.stoneDepthAbove = stoneDepthAbove;
            this.stoneDepthBelow = stoneDepthBelow;
            this.waterHeight = waterHeight;
            blockX = x;
            blockY = y;
            blockZ = z;
        }

        Holder<Biome> biome() {
            return biomeGetter.apply(pos.set(blockX, blockY, blockZ));
        }
    }

    record BlockRuleSource(BlockState resultState) implements RuleSource {
        static final KeyDispatchDataCodec<BlockRuleSource> CODEC = KeyDispatchDataCodec.of(
                BlockState.CODEC.fieldOf("result_state").xmap(BlockRuleSource::new, BlockRuleSource::resultState));

        @Override
        public SurfaceRule apply(Context context) {
            return (x, y, z) -> resultState;
        }

        @Override
        public KeyDispatchDataCodec<? extends RuleSource> codec() {
            return CODEC;
        }
    }

    record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        static final KeyDispatchDataCodec<SequenceRuleSource> CODEC = KeyDispatchDataCodec.of(
                RuleSource.CODEC.listOf().fieldOf("sequence").xmap(SequenceRuleSource::new, SequenceRuleSource::sequence));

        @Override
        public SurfaceRule apply(Context context) {
            List<SurfaceRule> rules = sequence.stream().map(rule -> rule.apply(context)).toList();
            return (x, y, z) -> {
                for (SurfaceRule rule : rules) {
                    BlockState state = rule.tryApply(x, y, z);
                    if (state != null) return state;
                }
                return null;
            };
        }

        @Override
        public KeyDispatchDataCodec<? extends RuleSource> codec() {
            return CODEC;
        }
    }

    record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        static final KeyDispatchDataCodec<TestRuleSource> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                ConditionSource.CODEC.fieldOf("if_true").forGetter(TestRuleSource::ifTrue),
                RuleSource.CODEC.fieldOf("then_run").forGetter(TestRuleSource::thenRun)).apply(i, TestRuleSource::new)));

        @Override
        public SurfaceRule apply(Context context) {
            Condition condition = ifTrue.apply(context);
            SurfaceRule rule = thenRun.apply(context);
            return (x, y, z) -> condition.test() ? rule.tryApply(x, y, z) : null;
        }

        @Override
        public KeyDispatchDataCodec<? extends RuleSource> codec() {
            return CODEC;
        }
    }

    record NotConditionSource(ConditionSource target) implements ConditionSource {
        static final KeyDispatchDataCodec<NotConditionSource> CODEC = KeyDispatchDataCodec.of(
                ConditionSource.CODEC.fieldOf("invert").xmap(NotConditionSource::new, NotConditionSource::target));

        @Override
        public Condition apply(Context context) {
            Condition condition = target.apply(context);
            return () -> !condition.test();
        }

        @Override
        public KeyDispatchDataCodec<? extends ConditionSource> codec() {
            return CODEC;
        }
    }

    record BiomeConditionSource(List<ResourceKey<Biome>> biomes) implements ConditionSource {
        static final KeyDispatchDataCodec<BiomeConditionSource> CODEC = KeyDispatchDataCodec.of(
                ResourceKey.codec(Registries.BIOME).listOf().fieldOf("biome_is")
                        .xmap(BiomeConditionSource::new, BiomeConditionSource::biomes));

        @Override
        public Condition apply(Context context) {
            return () -> {
                Holder<Biome> biome = context.biome();
                return biomes.stream().anyMatch(biome::is);
            };
        }

        @Override
        public KeyDispatchDataCodec<? extends ConditionSource> codec() {
            return CODEC;
        }
    }

    /** Steep where the surface changes by four or more blocks across the column's neighbours in the chunk. */
    enum Steep implements ConditionSource {
        INSTANCE;

        static final KeyDispatchDataCodec<Steep> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override
        public Condition apply(Context context) {
            return () -> {
                int x = context.blockX & 15, z = context.blockZ & 15;
                Heightmap.Types type = Heightmap.Types.WORLD_SURFACE_WG;
                int north = context.chunk.getHeight(type, x, Math.max(z - 1, 0));
                int south = context.chunk.getHeight(type, x, Math.min(z + 1, 15));
                int west = context.chunk.getHeight(type, Math.max(x - 1, 0), z);
                int east = context.chunk.getHeight(type, Math.min(x + 1, 15), z);
                // Either direction counts in this stub. Minecraft's check is one-sided: south must
                // be 4 or more above north, or west 4 or more above east. With north 70 and south
                // 64 the difference of 6 is steep here, but not in Minecraft, where 64 is not at
                // least 74.
                return Math.abs(north - south) >= 4 || Math.abs(west - east) >= 4;
            };
        }

        @Override
        public KeyDispatchDataCodec<? extends ConditionSource> codec() {
            return CODEC;
        }
    }

    record WaterConditionSource(int offset, int surfaceDepthMultiplier, boolean addStoneDepth) implements ConditionSource {
        static final KeyDispatchDataCodec<WaterConditionSource> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("offset").forGetter(WaterConditionSource::offset),
                Codec.intRange(-20, 20).fieldOf("surface_depth_multiplier").forGetter(WaterConditionSource::surfaceDepthMultiplier),
                Codec.BOOL.fieldOf("add_stone_depth").forGetter(WaterConditionSource::addStoneDepth))
                .apply(i, WaterConditionSource::new)));

        @Override
        public Condition apply(Context context) {
            return () -> context.waterHeight == Integer.MIN_VALUE
                    || context.blockY + (addStoneDepth ? context.stoneDepthAbove : 0)
                    >= context.waterHeight + offset + context.surfaceDepth * surfaceDepthMultiplier;
        }

        @Override
        public KeyDispatchDataCodec<? extends ConditionSource> codec() {
            return CODEC;
        }
    }

    record StoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange, CaveSurface surfaceType)
            implements ConditionSource {
        static final KeyDispatchDataCodec<StoneDepthCheck> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("offset").forGetter(StoneDepthCheck::offset),
                Codec.BOOL.fieldOf("add_surface_depth").forGetter(StoneDepthCheck::addSurfaceDepth),
                Codec.INT.fieldOf("secondary_depth_range").forGetter(StoneDepthCheck::secondaryDepthRange),
                CaveSurface.CODEC.fieldOf("surface_type").forGetter(StoneDepthCheck::surfaceType))
                .apply(i, StoneDepthCheck::new)));

        @Override
        public Condition apply(Context context) {
            return () -> {
                int depth = surfaceType == CaveSurface.CEILING ? context.stoneDepthBelow : context.stoneDepthAbove;
                // The secondary depth is a fixed half of the range in this stub, while Minecraft
                // maps a secondary surface noise onto 0 to the range for each column. With offset
                // 0, add_surface_depth true and range 6, the limit here is 1 + 0 + 3 + 3 = 7 at
                // every position.
                int limit = 1 + offset + (addSurfaceDepth ? context.surfaceDepth : 0) + secondaryDepthRange / 2;
                return depth <= limit;
            };
        }

        @Override
        public KeyDispatchDataCodec<? extends ConditionSource> codec() {
            return CODEC;
        }
    }
}
