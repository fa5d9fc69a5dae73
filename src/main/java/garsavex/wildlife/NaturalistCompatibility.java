/*
 * Decides whether geographic wildlife is usable by comparing the installed Naturalist version with
 * the single tested one. The Installed holder reads the version once, lazily. supported needs an
 * exact string match, so an absent mod or any other version is unsupported. warnUnsupported logs
 * the mismatch at most once per run.
 */
package garsavex.wildlife;

import garsavex.GarsaVex;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/** Restricts geographic wildlife to the tested Naturalist version. */
public final class NaturalistCompatibility {

    public static final String MOD_ID = "naturalist";
    public static final String TESTED_VERSION = "2.0.7";

    private static final class Installed {
        static final Optional<String> VERSION = GarsaVex.modVersion(MOD_ID);
        static final boolean SUPPORTED = VERSION
            .filter(TESTED_VERSION::equals)
            .isPresent();
    }

    private static final AtomicBoolean UNSUPPORTED_WARNING = new AtomicBoolean();

    private NaturalistCompatibility() {}

    public static Optional<String> installedVersion() { return Installed.VERSION; }

    public static boolean supported() { return Installed.SUPPORTED; }

    static void warnUnsupported() {
        installedVersion()
            .filter(version -> !TESTED_VERSION.equals(version))
            .ifPresent(version -> {
                // compareAndSet lets only the first caller log, even when threads race. An absent
                // mod logs nothing, because the filtered Optional is empty.
                if (UNSUPPORTED_WARNING.compareAndSet(false, true)) {
                    GarsaVex.LOGGER.warn(
                        "Vanilla Earth geographic wildlife is unavailable for Naturalist {}. "
                            + "Supported version: {}.",
                        version,
                        TESTED_VERSION
                    );
                }
            });
    }
}
