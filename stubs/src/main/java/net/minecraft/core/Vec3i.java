// Stand-in for Minecraft's Vec3i: an integer x, y, z triple.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    /** Offsets written as [x, y, z], each within plus or minus the limit. */
    public static com.mojang.serialization.Codec<Vec3i> offsetCodec(int limit) {
        return com.mojang.serialization.Codec.INT.listOf().comapFlatMap(list -> {
            if (list.size() != 3) return com.mojang.serialization.DataResult.error(() -> "Offset needs 3 values: " + list);
            for (int value : list) {
                if (Math.abs(value) > limit) return com.mojang.serialization.DataResult.error(() -> "Offset out of range: " + list);
            }
            return com.mojang.serialization.DataResult.success(new Vec3i(list.get(0), list.get(1), list.get(2)));
        }, offset -> java.util.List.of(offset.getX(), offset.getY(), offset.getZ()));
    }

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    public double distSqr(Vec3i other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.y) return Integer.compare(y, other.y);
        if (z != other.z) return Integer.compare(z, other.z);
        return Integer.compare(x, other.x);
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
