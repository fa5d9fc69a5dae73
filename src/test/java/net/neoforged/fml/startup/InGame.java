/*
 * Starts a test body inside a game class loader. launcher gathers the mod files on the class path
 * plus any named extra mod folders, adds the class root of this package and of the test, and
 * prepares a ModLauncher over them. run adds the mixin configs, swaps the thread's context loader
 * and publishes the launcher in a static field for the call. It then invokes the named static
 * method on the game loader's copy of the test class, so a body can read launcher() to start a
 * server on the same loader.
 */
package net.neoforged.fml.startup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a test's static method inside a fresh game class loader that also defines the test classes,
 * with the mods' mixin configs added, as the server run loads the mod.
 */
public final class InGame {
    /**
     * Resource path of the ModLauncher class file, used to find the class root that holds this
     * package.
     */
    private static final String SELF = ModLauncher.class.getName().replace('.', '/') + ".class";
    /**
     * A single slot shared by all threads: set just before the body is invoked and cleared in the
     * finally block.
     */
    private static ModLauncher current;

    private InGame() {
    }

    /** The launcher of the method {@link #run} is running, for a start through {@link ServerMain#run}. */
    public static ModLauncher launcher() {
        return current;
    }

    /** Runs the method with the stand-ins of the named other mods installed. */
    public static void run(Class<?> test, String method, String... standIns) throws Throwable {
        ModLauncher launcher = launcher(test, standIns);
        // Mixin configs are added before any test or game class is loaded through this launcher.
        launcher.addMixinConfigs();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Code that resolves classes or resources through the context loader then finds the game
        // loader.
        thread.setContextClassLoader(launcher.classLoader());
        current = launcher;
        try {
            // gameClass loads the test class again in the game loader, giving a Class distinct
            // from the JUnit one, with its own static fields.
            Method body = launcher.gameClass(test.getName()).getDeclaredMethod(method);
            body.setAccessible(true);
            body.invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the body's own assertion failure reaches JUnit.
            throw e.getCause();
        } finally {
            // Runs on failure too, so a failed body leaves no launcher published and the old
            // loader in place.
            current = null;
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * The mods on the class path and the named stand-ins of other mods (built to {@code target/mods/<id>}),
     * installed as a run installs them by adding their folders; {@code test}'s classes, if given, are game classes too.
     */
    public static ModLauncher launcher(Class<?> test, String... standIns) throws URISyntaxException, MalformedURLException {
        ModLauncher base = ModLauncher.fromClassPath();
        List<ModLauncher.ModFile> files = new ArrayList<>(base.modFiles());
        // rootOf turns the URL of ModLauncher's class file into the root folder or jar that holds
        // it.
        URL classes = TransformingClassLoader.rootOf(ModLauncher.class.getClassLoader().getResource(SELF), SELF);
        for (String id : standIns) {
            Path root = Path.of(classes.toURI()).resolveSibling("mods").resolve(id);
            // Each extra folder's mods toml is read as that mod file's metadata.
            files.add(new ModLauncher.ModFile(root.toUri().toURL(), ModsToml.read(root.resolve(ModLauncher.MODS_TOML).toUri().toURL())));
        }
        List<URL> roots = new ArrayList<>(files.stream().map(ModLauncher.ModFile::root).toList());
        // Roots run in this order: mod roots, then this package's root, then the test's root.
        // distinct below drops repeats where the test classes share a root with the mods.
        roots.add(classes);
        if (test != null) {
            String path = test.getName().replace('.', '/') + ".class";
            roots.add(TransformingClassLoader.rootOf(test.getClassLoader().getResource(path), path));
        }
        // The game loader's parent is the loader that defined InGame.
        return ModLauncher.prepare(InGame.class.getClassLoader(), roots.stream().distinct().toList(), files);
    }
}
