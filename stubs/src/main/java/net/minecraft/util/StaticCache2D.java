// Stand-in for Minecraft's StaticCache2D: values for a square of chunk positions around a centre.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] values;

    private StaticCache2D(int minX, int minZ, int size, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
        this.values = new Object[size * size];
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) values[dz * size + dx] = initializer.get(minX + dx, minZ + dz);
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX - radius, centerZ - radius, 2 * radius + 1, initializer);
    }

    public boolean contains(int x, int z) {
        return x >= minX && x < minX + size && z >= minZ && z < minZ + size;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
        return (T) values[(z - minZ) * size + x - minX];
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
