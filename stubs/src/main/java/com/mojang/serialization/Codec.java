// Stand-in for the codec library's Codec (com.mojang.serialization): reads and writes Gson's JSON
// tree for real; a bad value is a DataResult error.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<A> read(DynamicOps<?> ops, JsonElement input);

    DataResult<JsonElement> write(DynamicOps<?> ops, A value);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read(ops, ops.toJson(input));
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return write(ops, value).map(ops::fromJson);
    }

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> decoder, Function<A, JsonElement> encoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> read(DynamicOps<?> ops, JsonElement input) {
                return input == null ? DataResult.error(() -> "Missing value") : decoder.apply(input);
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, A value) {
                return DataResult.success(encoder.apply(value));
            }
        };
    }

    private static <A> Codec<A> primitive(String kind, Function<JsonPrimitive, A> read,
            Function<A, JsonElement> write, java.util.function.Predicate<JsonPrimitive> accepts) {
        return of(json -> json.isJsonPrimitive() && accepts.test(json.getAsJsonPrimitive())
                ? DataResult.success(read.apply(json.getAsJsonPrimitive()))
                : DataResult.error(() -> "Not a " + kind + ": " + json), write);
    }

    Codec<String> STRING = primitive("string", JsonPrimitive::getAsString, JsonPrimitive::new, JsonPrimitive::isString);
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::getAsBoolean, JsonPrimitive::new, JsonPrimitive::isBoolean);
    Codec<Double> DOUBLE = primitive("number", JsonPrimitive::getAsDouble, JsonPrimitive::new, JsonPrimitive::isNumber);
    Codec<Float> FLOAT = primitive("number", JsonPrimitive::getAsFloat, JsonPrimitive::new, JsonPrimitive::isNumber);
    /**
     * Only whole numbers pass, so 1.5 is an error here; the real INT over JSON takes the number's
     * intValue and gives 1.
     */
    Codec<Integer> INT = primitive("number", JsonPrimitive::getAsInt, JsonPrimitive::new,
            json -> json.isNumber() && json.getAsDouble() == Math.rint(json.getAsDouble()));

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            @Override
            public DataResult<Map<K, V>> read(DynamicOps<?> ops, JsonElement input) {
                if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not a map: " + input);
                Map<K, V> map = new LinkedHashMap<>();
                for (var entry : input.getAsJsonObject().entrySet()) {
                    var key = keys.read(ops, new JsonPrimitive(entry.getKey()));
                    var value = values.read(ops, entry.getValue());
                    if (key.isError()) return DataResult.error(key.error().get().messageSupplier());
                    if (value.isError()) return DataResult.error(value.error().get().messageSupplier());
                    map.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(Map.copyOf(map));
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, Map<K, V> value) {
                JsonObject object = new JsonObject();
                for (var entry : value.entrySet()) {
                    var key = keys.write(ops, entry.getKey());
                    var element = values.write(ops, entry.getValue());
                    if (key.isError()) return key;
                    if (element.isError()) return element;
                    object.add(key.getOrThrow().getAsString(), element.getOrThrow());
                }
                return DataResult.success(object);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public DataResult<List<A>> read(DynamicOps<?> ops, JsonElement input) {
                if (input == null || !input.isJsonArray()) return DataResult.error(() -> "Not a list: " + input);
                List<A> list = new ArrayList<>();
                for (JsonElement json : input.getAsJsonArray()) {
                    var value = element.read(ops, json);
                    if (value.isError()) return DataResult.error(value.error().get().messageSupplier());
                    list.add(value.getOrThrow());
                }
                return DataResult.success(List.copyOf(list));
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, List<A> value) {
                JsonArray array = new JsonArray();
                for (A item : value) {
                    var json = element.write(ops, item);
                    if (json.isError()) return json;
                    array.add(json.getOrThrow());
                }
                return DataResult.success(array);
            }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public DataResult<S> read(DynamicOps<?> ops, JsonElement input) {
                return base.read(ops, input).flatMap(value -> to.apply(value).map(s -> (S) s));
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, S value) {
                return from.apply(value).flatMap(a -> base.write(ops, a));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> read(DynamicOps<?> ops, JsonObject map) {
                if (!map.has(name)) return DataResult.error(() -> "No key " + name + " in " + map);
                return codec.read(ops, map.get(name)).mapError(message -> name + ": " + message);
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, A value, JsonObject map) {
                return codec.write(ops, value).map(json -> {
                    map.add(name, json);
                    return map;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> read(DynamicOps<?> ops, JsonObject map) {
                if (!map.has(name)) return DataResult.success(Optional.empty());
                return codec.read(ops, map.get(name)).map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, Optional<A> value, JsonObject map) {
                if (value.isEmpty()) return DataResult.success(map);
                return codec.write(ops, value.get()).map(json -> {
                    map.add(name, json);
                    return map;
                });
            }
        };
    }

    /**
     * A missing key decodes to the default, and a value equal to the default is not written.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> value.equals(defaultValue) ? Optional.empty() : Optional.of(value));
    }

    /**
     * Objects of the form {typeKey: id, ...fields}, the fields read by the codec the type names.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<E> typed = dispatch(type, codec);
        return new Codec<>() {
            @Override
            public DataResult<E> read(DynamicOps<?> ops, JsonElement input) {
                if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not an object: " + input);
                JsonObject object = input.getAsJsonObject().deepCopy();
                // Renaming typeKey to "type" overwrites any input field already named "type", so
                // the selected codec never sees it; the real keyed dispatch passes the other
                // fields through unchanged.
                object.add("type", object.remove(typeKey));
                return typed.read(ops, object);
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, E value) {
                return typed.write(ops, value).map(json -> {
                    JsonObject object = json.getAsJsonObject();
                    object.add(typeKey, object.remove("type"));
                    return object;
                });
            }
        };
    }

    /**
     * Objects of the form {"type": id, ...fields}, the fields read by the codec the type names.
     */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> types = this;
        return new Codec<>() {
            @Override
            public DataResult<E> read(DynamicOps<?> ops, JsonElement input) {
                if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not an object: " + input);
                JsonObject object = input.getAsJsonObject();
                return types.read(ops, object.get("type")).flatMap(id -> {
                    MapCodec<? extends E> selected = codec.apply(id);
                    if (selected == null) return DataResult.error(() -> "Unknown type " + object.get("type"));
                    return selected.read(ops, object).map(value -> (E) value);
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public DataResult<JsonElement> write(DynamicOps<?> ops, E value) {
                A id = type.apply(value);
                MapCodec<E> selected = (MapCodec<E>) codec.apply(id);
                JsonObject object = new JsonObject();
                return types.write(ops, id).flatMap(json -> {
                    object.add("type", json);
                    return selected.write(ops, value, object).map(map -> (JsonElement) map);
                });
            }
        };
    }
}
