// Stand-in for Minecraft's RegistryCodecs: holder sets written as "#tag", one id, or a list of ids.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** A tag is resolved through the registry's holders carrying it. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public DataResult<HolderSet<E>> read(DynamicOps<?> ops, JsonElement input) {
                Optional<HolderGetter<E>> getter = RegistryOps.getter(ops, registry);
                if (getter.isEmpty()) return DataResult.error(() -> "Can't find registry " + registry.location());
                if (input.isJsonPrimitive() && input.getAsString().startsWith("#")) {
                    DataResult<ResourceLocation> id = ResourceLocation.read(input.getAsString().substring(1));
                    return id.map(location -> {
                        TagKey<E> tag = TagKey.create(registry, location);
                        // Members are copied now from the holders' bound tags, so tags bound later
                        // are missed; Minecraft hands back the registry's own named set, which
                        // fills when tags bind.
                        List<Holder<E>> members = new ArrayList<>();
                        if (getter.get() instanceof HolderLookup<E> lookup) {
                            lookup.listElements().filter(holder -> holder.is(tag)).forEach(members::add);
                        }
                        return new HolderSet.Named<>(tag, List.copyOf(members));
                    });
                }
                List<JsonElement> ids = new ArrayList<>();
                if (input.isJsonArray()) input.getAsJsonArray().forEach(ids::add);
                else ids.add(input);
                List<Holder<E>> holders = new ArrayList<>();
                for (JsonElement element : ids) {
                    DataResult<ResourceLocation> id = ResourceLocation.read(element.getAsString());
                    if (id.isError()) return DataResult.error(id.error().get().messageSupplier());
                    ResourceKey<E> key = ResourceKey.create(registry, id.getOrThrow());
                    Optional<Holder.Reference<E>> holder = getter.get().get(key);
                    if (holder.isEmpty()) return DataResult.error(() -> "Failed to get element " + key);
                    holders.add(holder.get());
                }
                return DataResult.success(HolderSet.direct(holders));
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, HolderSet<E> value) {
                if (value.unwrapKey().isPresent()) {
                    return DataResult.success(new JsonPrimitive("#" + value.unwrapKey().get().location()));
                }
                // Always writes an array, even for one entry, where Minecraft writes a one-entry
                // set as a bare id.
                JsonArray array = new JsonArray();
                for (Holder<E> holder : value) {
                    Optional<ResourceKey<E>> key = holder.unwrapKey();
                    if (key.isEmpty()) return DataResult.error(() -> "Unregistered holder in set");
                    array.add(key.get().location().toString());
                }
                return DataResult.success(array);
            }
        };
    }
}
