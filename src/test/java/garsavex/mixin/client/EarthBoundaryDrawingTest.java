package garsavex.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import garsavex.worldgen.boundary.GeographicBorderAccess;
import garsavex.worldgen.boundary.GeographicBounds;

import java.lang.reflect.Method;

import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.border.WorldBorder;

import org.junit.jupiter.api.Test;

/** Client mixins do not apply in the stand-in server: their handlers are called as the drawing calls them. */
class EarthBoundaryDrawingTest {
    /** A border as WorldBorderMixin makes it, with a rectangle attached inside its raw square. */
    static final class Attached extends WorldBorder implements GeographicBorderAccess {
        final GeographicBounds geographic = new GeographicBounds(-100, 100, -50, 50);

        @Override public GeographicBounds garsavex$getGeographicBounds() { return geographic; }
        @Override public void garsavex$setGeographicBounds(GeographicBounds bounds) { }
        @Override public GeographicBounds garsavex$getRawBounds() { return new GeographicBounds(-500, 500, -500, 500); }
        @Override public GeographicBounds garsavex$getEffectiveBounds() { return geographic; }
    }

    static Object call(Object mixin, String name, Object... arguments) throws Exception {
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void theWallAndTheVignetteAreDrawnAtTheRawSquare() throws Exception {
        var client = JsonParser.parseString(new String(getClass().getResourceAsStream("/garsavex.mixins.json").readAllBytes()))
                .getAsJsonObject().getAsJsonArray("client");
        assertTrue(client.contains(new JsonPrimitive("client.EarthBoundaryWallMixin")));
        assertTrue(client.contains(new JsonPrimitive("client.EarthBoundaryVignetteMixin")));
        Attached border = new Attached();
        Object wall = new EarthBoundaryWallMixin() { };
        assertEquals(-500.0, call(wall, "garsavex$west", border));
        assertEquals(500.0, call(wall, "garsavex$south", border));
        // 300 east of the centre is 200 inside the square's east edge, though past the rectangle's.
        assertEquals(200.0, call(wall, "garsavex$distance", border, 300.0, 0.0));
        assertEquals(200.0, call(new EarthBoundaryVignetteMixin() { }, "garsavex$distance", border, new Boat(null, 300, 64, 0)));
    }
}
