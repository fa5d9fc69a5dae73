/*
 * Turns one encoded plane into width × height unsigned values of 8, 16 or 32 bits in row-major
 * order, from raw big-endian values (transforms 0 and 1), run-length coding (4) or bit planes (7,
 * and 9 with zigzag folding). Prediction for 1 and 9 is undone afterwards in raster order, so each
 * neighbour is already final when used.
 */
package garsavex.geo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Decodes one numeric value plane. Transforms 1 and 9 undo a left or planar
 * neighbour prediction in modular integer arithmetic.
 */
final class NumericPlaneDecoder {
    private NumericPlaneDecoder() {}

    static int[] decode(byte[] payload, int bits, int transform,
                        int width, int height) throws IOException {
        // A zero width gives an empty plane whose payload must also be empty; the 1,200,000 cap is
        // checked in long.
        if ((bits != 8 && bits != 16 && bits != 32)
                || width < 0 || height < 1
                || (long) width * height > 1_200_000L)
            throw new IOException("Invalid numeric plane shape");
        int count = width * height, bytes = bits / 8;
        // For 32 bits the mask is all ones and int overflow wraps the same way.
        int mask = bits == 32 ? -1 : ((1 << bits) - 1);
        int[] values = new int[count];
        if (count == 0) {
            if (payload.length != 0) throw new IOException("Nonempty zero plane");
            return values;
        }
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        if (transform == 4) {
            if (in.remaining() < 4) throw new IOException("Truncated RLE plane");
            int runs = in.getInt();
            // Run values come first, then one variable-length count per run; each count takes at
            // least one byte, hence runs × bytes + runs as the minimum.
            if (runs < 1 || runs > count || in.remaining() < (long) runs * bytes + runs)
                throw new IOException("Invalid RLE run count");
            int[] runValues = new int[runs];
            for (int run = 0; run < runs; run++) runValues[run] = read(in, bytes);
            int position = 0;
            for (int run = 0; run < runs; run++) {
                // Counts use 7 bits per byte, low group first, continuing while the top bit is
                // set, and shift may not pass 28, so at most five bytes; e.g. 0x96 0x01 gives 22 +
                // 128 = 150.
                long length = 0; int shift = 0, b;
                do {
                    if (!in.hasRemaining() || shift > 28)
                        throw new IOException("Invalid RLE length");
                    b = in.get() & 255; length |= (long) (b & 127) << shift; shift += 7;
                } while ((b & 128) != 0);
                // Each run covers at least one value, and together they must fill the plane with
                // no bytes left over.
                if (length < 1 || length > count - position)
                    throw new IOException("RLE plane overflow");
                Arrays.fill(values, position, position + (int) length, runValues[run]);
                position += (int) length;
            }
            if (position != count || in.hasRemaining())
                throw new IOException("RLE plane length mismatch");
            return values;
        } else if (transform == 7 || transform == 9) {
            int bitCount = bits;
            if (transform == 9) {
                if (!in.hasRemaining()) throw new IOException("Missing folded bit count");
                bitCount = in.get() & 255;
            }
            // Each plane packs one bit per value, low bit first; plane k supplies bit k of every
            // value.
            int planeBytes = (count + 7) / 8;
            // Transform 9 gives its own bit count, possibly below the width or 0, leaving higher
            // bits zero.
            if (bitCount > bits || in.remaining() != (long) planeBytes * bitCount)
                throw new IOException("Bit plane length mismatch");
            for (int bit = 0; bit < bitCount; bit++) {
                int start = in.position();
                for (int i = 0; i < count; i++)
                    values[i] |= ((payload[start + (i >>> 3)] >>> (i & 7)) & 1) << bit;
                in.position(start + planeBytes);
            }
            // Zigzag folding maps 0, 1, 2, 3 to 0, −1, 1, −2 before masking; with 8 bits, 3
            // becomes 254.
            if (transform == 9) for (int i = 0; i < count; i++)
                values[i] = ((values[i] >>> 1) ^ -(values[i] & 1)) & mask;
        } else if (transform == 0 || transform == 1) {
            if (in.remaining() != (long) count * bytes)
                throw new IOException("Numeric plane length mismatch");
            for (int i = 0; i < count; i++) values[i] = read(in, bytes);
        } else {
            throw new IOException("Unknown numeric plane transform");
        }
        // Transform 1 adds the left neighbour; 9 adds left and upper and subtracts upper-left,
        // modulo 2^bits; e.g. 8-bit transform 1 turns stored 5, 254 into 5, 3.
        if (transform == 1 || transform == 9) for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                int i = z * width + x, value = values[i];
                if (x > 0) value += values[i - 1];
                if (transform == 9 && z > 0) {
                    value += values[i - width];
                    if (x > 0) value -= values[i - width - 1];
                }
                values[i] = value & mask;
            }
        }
        return values;
    }

    private static int read(ByteBuffer in, int bytes) {
        // 32-bit values come back as signed ints, which keep the same bit pattern under the
        // all-ones mask.
        return bytes == 1 ? (in.get() & 255) : bytes == 2 ? (in.getShort() & 65535) : in.getInt();
    }
}
