// Stand-in for Minecraft's StructureTemplatePool: weighted pool elements with a fallback pool.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/**
 * Minecraft's pool can also report its element count and its tallest element's height; this stub
 * offers neither.
 */
public class StructureTemplatePool {
    private static final Codec<Pair<StructurePoolElement, Integer>> ENTRY = RecordCodecBuilder.create(i -> i.group(
            StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair::getFirst),
            Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)).apply(i, Pair::of));
    /** The pool codec looked up when used, so the fallback field can name a pool of the same kind. */
    private static final Codec<StructureTemplatePool> LAZY = new Codec<>() {
        @Override
        public com.mojang.serialization.DataResult<StructureTemplatePool> read(com.mojang.serialization.DynamicOps<?> ops,
                com.google.gson.JsonElement input) {
            return DIRECT_CODEC.read(ops, input);
        }

        @Override
        public com.mojang.serialization.DataResult<com.google.gson.JsonElement> write(
                com.mojang.serialization.DynamicOps<?> ops, StructureTemplatePool value) {
            return DIRECT_CODEC.write(ops, value);
        }
    };
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryFileCodec.create(Registries.TEMPLATE_POOL, LAZY).fieldOf("fallback")
                    .forGetter(StructureTemplatePool::getFallback),
            ENTRY.listOf().fieldOf("elements").forGetter(pool -> pool.rawTemplates)).apply(i, StructureTemplatePool::new));
    private final Holder<StructureTemplatePool> fallback;
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final List<StructurePoolElement> templates = new ArrayList<>();

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallback = fallback;
        this.rawTemplates = List.copyOf(rawTemplates);
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates)
            for (int n = 0; n < entry.getSecond(); n++) templates.add(entry.getFirst());
    }

    public Holder<StructureTemplatePool> getFallback() {
        return fallback;
    }

    /** One element, each as likely as its weight; the empty element for an empty pool. */
    public StructurePoolElement getRandomTemplate(RandomSource random) {
        return templates.isEmpty() ? EmptyPoolElement.INSTANCE : templates.get(random.nextInt(templates.size()));
    }

    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> shuffled = new ArrayList<>(templates);
        Util.shuffle(shuffled, random);
        return shuffled;
    }

    /**
     * Minecraft's projections also carry structure processors, with terrain matching adding a
     * gravity processor that follows the surface; these carry only their names.
     */
    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        public static final Codec<Projection> CODEC = StringRepresentable.fromEnum(Projection::values);
        private final String name;

        Projection(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
