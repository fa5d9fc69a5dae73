// Stand-in for the codec library's JsonOps: the identity bridge to Gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement toJson(JsonElement value) {
        return value;
    }

    @Override
    public JsonElement fromJson(JsonElement json) {
        return json;
    }
}
