// Stand-in for the codec library's MapCodec: reads and writes the fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Fields are read from and written to a Gson JsonObject whatever the ops are; the library's
 * MapCodec decodes from a MapLike and encodes through a RecordBuilder in the ops' own format.
 */
public abstract class MapCodec<A> {
    public abstract DataResult<A> read(DynamicOps<?> ops, JsonObject map);

    public abstract DataResult<JsonObject> write(DynamicOps<?> ops, A value, JsonObject map);

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> read(DynamicOps<?> ops, JsonObject map) {
                return DataResult.success(value.get());
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, A ignored, JsonObject map) {
                return DataResult.success(map);
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> read(DynamicOps<?> ops, JsonObject map) {
                return base.read(ops, map).map(to);
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, S value, JsonObject map) {
                return base.write(ops, from.apply(value), map);
            }
        };
    }

    /**
     * The fields as one JSON object.
     */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public DataResult<A> read(DynamicOps<?> ops, JsonElement input) {
                if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not an object: " + input);
                return fields.read(ops, input.getAsJsonObject());
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, A value) {
                return fields.write(ops, value, new JsonObject()).map(map -> map);
            }
        };
    }
}
