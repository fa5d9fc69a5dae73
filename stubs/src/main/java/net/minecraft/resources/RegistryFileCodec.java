// Stand-in for Minecraft's RegistryFileCodec: a registry entry written as its id, or an unnamed value
// written out in full. Ids are resolved through the registries a RegistryOps carries.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registry;
    private final Codec<E> elementCodec;
    private final boolean allowInline;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registry, Codec<E> elementCodec, boolean allowInline) {
        this.registry = registry;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registry, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registry, elementCodec, true);
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registry, Codec<E> elementCodec,
            boolean allowInline) {
        return new RegistryFileCodec<>(registry, elementCodec, allowInline);
    }

    @Override
    public DataResult<Holder<E>> read(DynamicOps<?> ops, JsonElement input) {
        if (input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()) {
            // Any string is read as an id here and fails outside a RegistryOps; the game's codec
            // decodes inline whenever the ops carry no registries, and also decodes inline when
            // the string is not a valid id.
            return ResourceLocation.read(input.getAsString()).flatMap(id -> {
                ResourceKey<E> key = ResourceKey.create(registry, id);
                java.util.Optional<HolderGetter<E>> getter = RegistryOps.getter(ops, registry);
                if (getter.isEmpty()) return DataResult.error(() -> "Can't find registry " + registry.location() + " for " + id);
                return getter.get().get(key).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
            });
        }
        if (!allowInline) return DataResult.error(() -> "Inline definitions not allowed here");
        return elementCodec.read(ops, input).map(Holder::direct);
    }

    @Override
    public DataResult<JsonElement> write(DynamicOps<?> ops, Holder<E> value) {
        if (value.unwrapKey().isPresent()) {
            return DataResult.success(new com.google.gson.JsonPrimitive(value.unwrapKey().get().location().toString()));
        }
        return elementCodec.write(ops, value.value());
    }
}
