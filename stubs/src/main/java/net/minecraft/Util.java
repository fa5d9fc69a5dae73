// Stand-in for Minecraft's Util: the millisecond clock and the shared background executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static <T> T make(T value, Consumer<? super T> initializer) {
        initializer.accept(value);
        return value;
    }

    public static <T> T make(Supplier<T> factory) {
        return factory.get();
    }
}
