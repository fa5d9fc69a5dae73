// Stand-in for Minecraft's Util: the millisecond clock, the shared background executor and a seeded shuffle.
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.util.RandomSource;

public final class Util {
    /**
     * An unbounded cached pool of daemon threads, unlike the game's background executor, which
     * caps its worker count near the number of processors.
     */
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

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** Shuffles the list in place, every swap drawn from random. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) Collections.swap(list, i, random.nextInt(i + 1));
    }
}
