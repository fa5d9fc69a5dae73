// Stand-in for FML's transforming class loader: defines the game's classes after the mixin transformer has seen them.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Classes whose files lie under one of the roots (the mods and the stand-ins) are defined here,
 * child-first, each handed through {@link IMixinTransformer#transformClassBytes} first; a root
 * that the parent's class path lacks (a mod a test installs) is read here too. All other
 * classes (JDK, libraries, Mixin itself, and this package's launcher classes) come from the parent,
 * so the types that cross between the two (the event bus, Mixin) stay one class each.
 */
public final class TransformingClassLoader extends ClassLoader {
    private static final String LAUNCHER_PACKAGE = TransformingClassLoader.class.getPackageName() + ".";

    static {
        registerAsParallelCapable();
    }

    private final List<String> roots;
    private final IMixinTransformer transformer;
    private final URLClassLoader rootFiles;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public TransformingClassLoader(ClassLoader parent, List<URL> roots, IMixinTransformer transformer) {
        super("garsavex-game", parent);
        this.roots = roots.stream().map(URL::toString).toList();
        this.transformer = transformer;
        this.rootFiles = new URLClassLoader(roots.toArray(URL[]::new), null);
    }

    /** The root URL (a class folder) that holds a resource found at {@code url} under {@code path}. */
    public static URL rootOf(URL url, String path) {
        String text = url.toString();
        if (!text.endsWith(path)) throw new IllegalArgumentException(url + " does not end with " + path);
        try {
            return URI.create(text.substring(0, text.length() - path.length())).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = defineGameClass(name);
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> defineGameClass(String name) throws ClassNotFoundException {
        if (name.startsWith("java.") || isLauncherClass(name)) return null;
        String path = name.replace('.', '/') + ".class";
        URL url = getResource(path);
        String root = url == null ? null : root(url.toString());
        if (root == null && url != null) return null;
        byte[] original = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                original = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        // A null input asks Mixin for a class it generates itself (argument holders, copies of a mixin's
        // anonymous classes); it answers null for any other missing class.
        byte[] bytes = transformer.transformClassBytes(name, name, original);
        if (bytes == null) return null;
        definePackageOf(name);
        return defineClass(name, bytes, 0, bytes.length, root == null ? null : domain(root));
    }

    /** Resources the parent lacks are looked up in the roots. */
    @Override
    protected URL findResource(String name) {
        return rootFiles.findResource(name);
    }

    private static boolean isLauncherClass(String name) {
        return name.startsWith(LAUNCHER_PACKAGE) && name.indexOf('.', LAUNCHER_PACKAGE.length()) < 0;
    }

    private String root(String url) {
        for (String root : roots) if (url.startsWith(root)) return root;
        return null;
    }

    private ProtectionDomain domain(String root) {
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    private void definePackageOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return;
        String pkg = name.substring(0, dot);
        if (getDefinedPackage(pkg) == null) {
            try {
                definePackage(pkg, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException raced) {
                // Another thread defined it first.
            }
        }
    }
}
