// Stand-in for Minecraft's VerticalAnchor: a y given absolutely, above the bottom or below the top.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface VerticalAnchor {
    Codec<VerticalAnchor> CODEC = Codec.of(json -> {
        if (!json.isJsonObject() || json.getAsJsonObject().size() != 1) return DataResult.error(() -> "Not a vertical anchor: " + json);
        JsonObject object = json.getAsJsonObject();
        if (object.has("absolute")) return DataResult.success(absolute(object.get("absolute").getAsInt()));
        if (object.has("above_bottom")) return DataResult.success(aboveBottom(object.get("above_bottom").getAsInt()));
        if (object.has("below_top")) return DataResult.success(belowTop(object.get("below_top").getAsInt()));
        return DataResult.error(() -> "Not a vertical anchor: " + json);
    }, anchor -> {
        JsonObject object = new JsonObject();
        if (anchor instanceof Absolute a) object.addProperty("absolute", a.y());
        else if (anchor instanceof AboveBottom a) object.addProperty("above_bottom", a.offset());
        else object.addProperty("below_top", ((BelowTop) anchor).offset());
        return object;
    });

    int resolveY(WorldGenerationContext context);

    static VerticalAnchor absolute(int y) {
        return new Absolute(y);
    }

    static VerticalAnchor aboveBottom(int offset) {
        return new AboveBottom(offset);
    }

    static VerticalAnchor belowTop(int offset) {
        return new BelowTop(offset);
    }

    static VerticalAnchor bottom() {
        return aboveBottom(0);
    }

    static VerticalAnchor top() {
        return belowTop(0);
    }

    record Absolute(int y) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return y;
        }
    }

    record AboveBottom(int offset) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return context.getMinGenY() + offset;
        }
    }

    record BelowTop(int offset) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return context.getGenDepth() - 1 + context.getMinGenY() - offset;
        }
    }
}
