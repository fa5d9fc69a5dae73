package net.neoforged.fml.startup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a test's static method inside a fresh game class loader that also defines the test classes,
 * with the mods' mixin configs added, as the server run loads the mod.
 */
public final class InGame {
    private InGame() {
    }

    public static void run(Class<?> test, String method) throws Throwable {
        ModLauncher base = ModLauncher.fromClassPath();
        List<URL> roots = new ArrayList<>(base.modFiles().stream().map(ModLauncher.ModFile::root).toList());
        for (Class<?> type : List.of(ModLauncher.class, test)) {
            String path = type.getName().replace('.', '/') + ".class";
            roots.add(TransformingClassLoader.rootOf(type.getClassLoader().getResource(path), path));
        }
        ModLauncher launcher = ModLauncher.prepare(InGame.class.getClassLoader(), roots, base.modFiles());
        launcher.addMixinConfigs();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(launcher.classLoader());
        try {
            Method body = launcher.gameClass(test.getName()).getDeclaredMethod(method);
            body.setAccessible(true);
            body.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
