/*
 * Decides once, on first use, whether the map preview integration can be enabled, and answers both
 * the mixin system and client code from that cached result. The check requires a client
 * distribution, a production environment, exact mod version 1.47.0, and a GuiMap class file whose
 * SHA-256 digest equals the stored hex string. Any read or digest failure counts as unavailable.
 */
package garsavex.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Enables the preview mixins only for Xaero's World Map 1.47.0 with a GuiMap class of known hash. */
public final class NeoForgeXaeroPreviewSupport implements IMixinConfigPlugin {
    private static final String XAERO_MOD = "xaeroworldmap";
    /**
     * Lowercase hex, matching what HexFormat.of() produces, so equals compares the two digests
     * directly.
     */
    private static final String XAERO_GUI_SHA256 =
            "07abc5e217c5819263b4d551b2e234aa51c58bfd77709d98d86b8074c76650bc";

    /**
     * Holder class. AVAILABLE is computed when Probe is first touched through available(), and the
     * JVM runs that initialization only once.
     */
    private static final class Probe {
        private static final boolean AVAILABLE = match();

        private static boolean match() {
            // Non-production runs are also excluded, so a development setup does not enable the
            // preview.
            if (!FMLEnvironment.dist.isClient() || !FMLEnvironment.production
                    || NeoForgeMods.version(XAERO_MOD).filter("1.47.0"::equals).isEmpty()) return false;
            // This line is reached only after the version check passed, which requires the mod's
            // file to exist.
            Path gui = LoadingModList.get().getModFileById(XAERO_MOD).getFile()
                    .findResource("xaero", "map", "gui", "GuiMap.class");
            try (InputStream in = Files.newInputStream(gui)) {
                // Reading one byte past the limit rejects oversized class files.
                byte[] bytes = in.readNBytes(300_001);
                // A 300,000-byte file is kept and hashed. A read of 300,001 bytes means the file
                // is larger, and it fails without hashing.
                return bytes.length <= 300_000
                        && XAERO_GUI_SHA256.equals(HexFormat.of().formatHex(
                                MessageDigest.getInstance("SHA-256").digest(bytes)));
            } catch (IOException | NoSuchAlgorithmException e) {
                // An unreadable class file or a missing SHA-256 algorithm both disable the
                // preview.
                return false;
            }
        }
    }

    static boolean available() {
        return Probe.AVAILABLE;
    }

    /**
     * Every mixin in this config gets the same cached answer.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return available();
    }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
}
