/*
 * Holds one square coast tile as a land mask plus signed distances in eighths, either packed in
 * one buffer (mask bits, then a big-endian short per cell in z*size+x order) or as one constant
 * value for a uniform tile. A nonzero constant selects the uniform form; the accessors check it
 * first and otherwise read the buffer after bounds-checking coordinates.
 */
package garsavex.geo;

/** Immutable, validated coast tile. */
public final class GeoTile {
    private final int size;
    private final byte[] raw;
    private final int maskBytes;
    /**
     * Distance in eighths shared by all cells; zero means the tile reads raw.
     */
    private final short constant;

    /**
     * Packs copies of the arrays, so later changes to them don't reach the tile.
     */
    public GeoTile(int size, byte[] mask, short[] distance) {
        if (mask.length != (size * size + 7) / 8 || distance.length != size * size) {
            throw new IllegalArgumentException("Tile length");
        }
        this.size = size;
        this.maskBytes = mask.length;
        constant = 0;
        raw = new byte[mask.length + distance.length * 2];
        System.arraycopy(mask, 0, raw, 0, mask.length);
        for (int i = 0; i < distance.length; i++) {
            raw[mask.length + 2 * i] = (byte) (distance[i] >>> 8);
            raw[mask.length + 2 * i + 1] = (byte) distance[i];
        }
    }

    private GeoTile(int size, short constant) {
        this.size = size;
        this.constant = constant;
        raw = null;
        maskBytes = 0;
    }

    private GeoTile(int size, byte[] raw) {
        this.size = size;
        this.constant = 0;
        this.raw = raw;
        this.maskBytes = (size * size + 7) / 8;
    }

    /** The caller transfers ownership of the decoder-allocated buffer. */
    static GeoTile takeDecoded(int size, byte[] raw) {
        if (raw.length != (size * size + 7) / 8 + size * size * 2) {
            throw new IllegalArgumentException("Tile length");
        }
        return new GeoTile(size, raw);
    }

    /** Approximate resident size used as the cache weight. */
    long decodedBytes() { return 64L + (raw == null ? 0 : raw.length); }

    /** Uniform all-land or all-ocean tile with a fixed distance margin. */
    public static GeoTile constant(int size, boolean land, double distanceMargin) {
        // Example: margin 2.5 on land gives rint(20) = 20, read back as 2.5; on ocean it gives
        // -20.
        return new GeoTile(size, (short) (int) Math.rint((land ? 1 : -1) * distanceMargin * 8.0));
    }

    public boolean isLand(int x, int z) {
        int index = index(x, z);
        // Mask bits run least-significant first: cell 10 is bit 2 of byte 1.
        return constant != 0 ? constant > 0 : (raw[index >>> 3] & (1 << (index & 7))) != 0;
    }

    /** Signed distance in steps of 1/8; positive on land, negative on ocean. */
    public double distance(int x, int z) {
        int index = index(x, z);
        return (constant != 0 ? constant
                : (short) (((raw[maskBytes + 2 * index] & 0xff) << 8)
                        | (raw[maskBytes + 2 * index + 1] & 0xff))) / 8.0;
    }

    private int index(int x, int z) {
        if (x < 0 || x >= size || z < 0 || z >= size) throw new IndexOutOfBoundsException();
        return z * size + x;
    }
}
