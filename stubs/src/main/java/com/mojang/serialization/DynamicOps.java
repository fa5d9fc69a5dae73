// Stand-in for the codec library's DynamicOps (com.mojang.serialization): every format is bridged
// to Gson's JSON tree, which the stand-in codecs read and write.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T value);

    T fromJson(JsonElement json);
}
