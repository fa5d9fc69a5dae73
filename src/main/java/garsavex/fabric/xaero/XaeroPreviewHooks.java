/*
 * Draws the geographic preview beneath a surface world-map screen, which it reads through
 * reflection on the screen's class. Each frame draw gets the map's block viewport. It keeps one
 * PreviewSession per world, screen and map, gets a plan from the Grid, and lets the session
 * collect finished tiles and start new ones. It then draws coarse and fine textures as quads,
 * saving and restoring the render state it changes. Tile work runs on one daemon worker with a
 * bounded queue, and finished pixels become textures on the drawing thread, a few per frame. label
 * must follow draw to show the caption; setProfile and close drop the session.
 */
package garsavex.fabric.xaero;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import garsavex.GarsaVex;
import garsavex.config.GarsaVexConfig;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class XaeroPreviewHooks {
    /**
     * Equals the worker queue's capacity; prepare keeps at most this many tasks outstanding.
     */
    private static final int TASK_LIMIT = 8;
    /**
     * Most textures a session keeps; install evicts the least recently drawn one beyond this.
     */
    private static final int TEXTURE_LIMIT = 48;
    /**
     * Caps how many finished tiles become textures in one frame, spreading texture creation across
     * frames.
     */
    private static final int MAX_UPLOADS_PER_FRAME = 2;
    private static final Component LABEL = Component.literal(
            "Approximate geographic preview · July reference");
    /**
     * With zero core threads and a maximum of one, tasks run one at a time and the thread ends
     * after three idle seconds; a full queue makes submit throw, which prepare avoids by checking
     * capacity first.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(0, 1, 3L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(TASK_LIMIT),
            task -> {
                Thread thread = new Thread(task, "Vanilla Earth map preview");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    private static GarsaVexConfig allowedProfile;
    /**
     * Holds the profile whose tile work failed; draw stays off until setProfile is called again,
     * which clears it.
     */
    private static GarsaVexConfig failedProfile;
    private static PreviewSession active;
    /**
     * True only between a draw that rendered at least one tile and the next label call.
     */
    private static boolean painted;

    private XaeroPreviewHooks() {}

    public static void setProfile(GarsaVexConfig profile) {
        close();
        allowedProfile = profile;
        failedProfile = null;
    }

    public static void close() {
        if (active != null) {
            active.close();
            active = null;
        }
        painted = false;
    }

    public static void draw(Object screen, GuiGraphics context, int caveLayer,
            int originX, int originZ, double west, double north,
            double east, double south) {
        painted = false;
        Minecraft client = Minecraft.getInstance();
        // Integer.MAX_VALUE marks the surface layer; cave layers and other dimensions get no
        // preview.
        if (allowedProfile == null || failedProfile == allowedProfile || caveLayer != Integer.MAX_VALUE
                || client.level == null || !client.level.dimension().equals(Level.OVERWORLD)) {
            close();
            return;
        }
        Object map = SCREENS.get(screen.getClass()).currentSurfaceMap(screen);
        if (map == null) {
            close();
            return;
        }

        // World and screen are compared by reference and the map key by equals; any change drops
        // cached tiles and pending work.
        if (active == null || active.world != client.level || active.screen != screen
                || !active.map.equals(map)) {
            close();
            active = new PreviewSession(allowedProfile, client.level, screen, map);
        }

        var viewport = new PreviewTiles.Rectangle(west, north, east, south);
        var plan = active.visible(viewport);
        // State saved here is restored in finally, even when prepare throws.
        ShaderInstance program = RenderSystem.getShader();
        int texture = RenderSystem.getShaderTexture(0);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blending = GL11.glIsEnabled(GL11.GL_BLEND);

        try {
            active.prepare(plan);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            // Depth testing is off, so the fine tiles drawn second cover the coarse ones, and
            // level 0 drawn first lies at the bottom.
            boolean drewCoarse = drawPieces(context, plan.coarse(), originX, originZ);
            boolean drewFine = drawPieces(context, plan.fine(), originX, originZ);
            painted = drewCoarse | drewFine;
        } catch (ExecutionException failure) {
            // One failed tile turns the preview off for this profile.
            failedProfile = allowedProfile;
            GarsaVex.LOGGER.warn("Vanilla Earth Xaero preview stopped after a geographic tile error", failure.getCause());
            close();
        } finally {
            RenderSystem.setShader(() -> program);
            RenderSystem.setShaderTexture(0, texture);
            if (depth) RenderSystem.enableDepthTest();
            if (cull) RenderSystem.enableCull();
            if (blending) RenderSystem.enableBlend();
        }
    }

    /**
     * Pieces still loading are skipped. The get on the access-ordered map also marks each drawn
     * texture as recent, keeping it from eviction.
     */
    private static boolean drawPieces(GuiGraphics context, List<PreviewTiles.Piece> pieces,
                                      int originX, int originZ) {
        boolean any = false;
        Matrix4f matrix = context.pose().last().pose();
        for (var piece : pieces) {
            DynamicTexture texture = active.textures.get(piece.key());
            if (texture == null) continue;
            RenderSystem.setShaderTexture(0, texture.getId());
            BufferBuilder quad = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            var bounds = piece.bounds();
            float x0 = (float) (bounds.west() - originX);
            float x1 = (float) (bounds.east() - originX);
            float z0 = (float) (bounds.north() - originZ);
            float z1 = (float) (bounds.south() - originZ);
            // UV (0,0) sits at the north-west corner, so texture row 0 is the northern edge,
            // matching the row-major pixel layout.
            quad.addVertex(matrix, x0, z1, 0).setUv(0, 1);
            quad.addVertex(matrix, x1, z1, 0).setUv(1, 1);
            quad.addVertex(matrix, x1, z0, 0).setUv(1, 0);
            quad.addVertex(matrix, x0, z0, 0).setUv(0, 0);
            BufferUploader.drawWithShader(quad.buildOrThrow());
            any = true;
        }
        return any;
    }

    /**
     * Clears painted so the caption is drawn once per painted draw.
     */
    public static void label(GuiGraphics context) {
        if (!painted) return;
        painted = false;
        context.drawString(Minecraft.getInstance().font, LABEL, 32, 32, 0xFFD9E0D8);
    }

    /**
     * Owns the tile futures and textures for one world, screen and map.
     */
    private static final class PreviewSession {
        final GarsaVexConfig config;
        final Object world;
        final Object screen;
        final Object map;
        final PreviewTiles.Grid grid;
        final LinkedHashMap<PreviewTiles.Key, Future<int[]>> tasks =
                new LinkedHashMap<>();
        /**
         * Keys whose overview resource was missing; they are not requested again during this
         * session.
         */
        final LinkedHashSet<PreviewTiles.Key> unavailable =
                new LinkedHashSet<>();
        // Access-ordered so the least recently drawn texture is evicted first.
        final LinkedHashMap<PreviewTiles.Key, DynamicTexture> textures =
                new LinkedHashMap<>(TEXTURE_LIMIT, 0.75f, true);
        PreviewTiles.Rectangle viewport;
        PreviewTiles.Plan plan;

        PreviewSession(GarsaVexConfig config, Object world, Object screen, Object map) {
            this.config = config; this.world = world; this.screen = screen; this.map = map;
            grid = new PreviewTiles.Grid(config);
        }

        /**
         * Recomputes the plan only when the viewport differs from the last one.
         */
        PreviewTiles.Plan visible(PreviewTiles.Rectangle view) {
            if (!view.equals(viewport)) {
                viewport = view;
                plan = grid.visible(view);
            }
            return plan;
        }

        /**
         * Drops work for keys no longer visible, turns up to two finished results into textures,
         * then queues new work in plan order, coarse keys before fine.
         */
        void prepare(PreviewTiles.Plan plan) throws ExecutionException {
            var requested = new LinkedHashSet<PreviewTiles.Key>();
            plan.coarse().forEach(piece -> requested.add(piece.key()));
            plan.fine().forEach(piece -> requested.add(piece.key()));
            boolean cancelled = false;
            int uploads = 0;
            var entries = tasks.entrySet().iterator();
            while (entries.hasNext()) {
                var entry = entries.next();
                var future = entry.getValue();
                if (!requested.contains(entry.getKey())) {
                    // cancel(true) interrupts a running sample, which stops at its next row check.
                    future.cancel(true);
                    entries.remove();
                    cancelled = true;
                    continue;
                }
                // Finished tasks past the upload cap stay in the map and are collected on a later
                // frame.
                if (uploads >= MAX_UPLOADS_PER_FRAME || !future.isDone()) continue;
                entries.remove();
                try {
                    // A task that threw surfaces here as ExecutionException and propagates to
                    // draw, which turns the preview off.
                    int[] pixels = future.get();
                    if (pixels == null) unavailable.add(entry.getKey());
                    else {
                        install(entry.getKey(), pixels);
                        uploads++;
                    }
                } catch (CancellationException ignored) {
                } catch (InterruptedException failure) {
                    // Restores the interrupt flag and skips purging and new submissions for this
                    // frame.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // purge removes cancelled tasks from the queue, freeing their slots for the
            // submissions below.
            if (cancelled) WORKER.purge();

            for (var key : requested) {
                // Keys earlier in the requested order are served first once the task cap is
                // reached.
                if (tasks.size() >= TASK_LIMIT) break;
                if (textures.containsKey(key) || tasks.containsKey(key) || unavailable.contains(key)) continue;
                var bounds = grid.bounds(key);
                // Checking capacity first avoids the AbortPolicy rejection while earlier tasks
                // still hold queue slots.
                if (WORKER.getQueue().remainingCapacity() <= 0) continue;
                // Level-0 keys load the prebuilt resource for column x; other levels are sampled
                // over bounds computed on this thread.
                tasks.put(key, WORKER.submit(() -> key.level() == 0
                        ? PreviewTiles.loadOverview(config, key.x())
                        : PreviewTiles.sample(config, key, bounds)));
            }
        }

        /**
         * Closes the eldest texture before creating a new one, so at most TEXTURE_LIMIT stay open.
         */
        private void install(PreviewTiles.Key key, int[] pixels) {
            int edge = key.edge();
            if (textures.size() >= TEXTURE_LIMIT)
                textures.pollFirstEntry().getValue().close();
            var image = new NativeImage(edge, edge, false);
            for (int z = 0; z < edge; z++) {
                // pixels holds edge × edge entries in row-major order.
                for (int x = 0; x < edge; x++) image.setPixelRGBA(x, z, pixels[z * edge + x]);
            }
            textures.put(key, new DynamicTexture(image));
        }

        /**
         * Cancels pending work, frees queue slots and closes every texture; the static close then
         * discards the session.
         */
        void close() {
            tasks.values().forEach(task -> task.cancel(true));
            WORKER.purge();
            textures.values().forEach(DynamicTexture::close);
        }
    }

    /**
     * Resolves the reflective method chain once per screen class; if any method is missing the
     * class maps to UNSUPPORTED, for which currentSurfaceMap returns null.
     */
    private static final ClassValue<XaeroScreen> SCREENS = new ClassValue<>() {
        @Override
        protected XaeroScreen computeValue(Class<?> type) {
            try {
                Method processor = type.getMethod("getMapProcessor");
                Method mapWorld = processor.getReturnType().getMethod("getMapWorld");
                Method dimension = mapWorld.getReturnType().getMethod("getCurrentDimension");
                Class<?> typeOfDimension = dimension.getReturnType();
                return new XaeroScreen(processor, mapWorld, dimension,
                        typeOfDimension.getMethod("getDimId"),
                        typeOfDimension.getMethod("getPlayerMapKey"),
                        typeOfDimension.getMethod("getSelectedMapKeyUnsynced"));
            } catch (ReflectiveOperationException ignored) {
                return XaeroScreen.UNSUPPORTED;
            }
        }
    };

    private record XaeroScreen(Method processor, Method mapWorld, Method dimension,
                               Method dimensionId, Method playerMap, Method selectedMap) {
        static final XaeroScreen UNSUPPORTED = new XaeroScreen(null, null, null, null, null, null);

        /**
         * Follows processor, map world and current dimension, returning the player's own map key
         * only when the dimension is the overworld and that map is the selected one; otherwise
         * null, which makes draw close the session.
         */
        Object currentSurfaceMap(Object screen) {
            if (this == UNSUPPORTED) return null;
            try {
                Object p = processor.invoke(screen);
                Object world = p == null ? null : mapWorld.invoke(p);
                Object active = world == null ? null : dimension.invoke(world);
                if (active == null || !Level.OVERWORLD.equals(dimensionId.invoke(active))) return null;
                Object own = playerMap.invoke(active);
                return own != null && own.equals(selectedMap.invoke(active)) ? own : null;
            } catch (ReflectiveOperationException failure) {
                return null;
            }
        }
    }
}
