/*
 * Decodes a container of 16-bit planes into one big-endian array in which a pixel's fields are
 * adjacent, at byte (pixel × fields + field) × 2. Each plane is decoded by NumericPlaneDecoder;
 * with the cross-field flag set, fields 1–11 and 13–23 are deltas from the same pixel's previous
 * field.
 */
package garsavex.geo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NumericFieldDecoder {
    private NumericFieldDecoder() {}

    /**
     * Needs 5 fields without cross and 34 with it, 16-bit values only, and a 12-byte header:
     * magic, width, height, field count, bit width and cross flag.
     */
    static byte[] decode(byte[] payload, int width, int height, int fields,
                         int bits, boolean cross) throws IOException {
        int pixels = width * height, bytes = bits / 8;
        if (width < 1 || height < 1 || width > 128 || height > 128 || bits != 16
                || (cross ? fields != 34 : fields != 5) || payload.length < 12
                || payload.length > 2L * pixels * fields * bytes + 4096L)
            throw new IOException("Invalid adaptive field extent/length");
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        if (in.getInt() != 0x56504131 || (in.getShort() & 0xffff) != width
                || (in.getShort() & 0xffff) != height
                || (in.getShort() & 0xffff) != fields
                || (in.get() & 255) != bits)
            throw new IOException("Wrong adaptive field header");
        int crossCodec = in.get() & 255;
        if (crossCodec > 1 || (crossCodec != 0 && !cross))
            throw new IOException("Unsupported adaptive cross-field predictor");
        byte[] raw = new byte[pixels * fields * bytes];
        for (int field = 0; field < fields; field++) {
            if (in.remaining() < 6) throw new IOException("Truncated adaptive plane descriptor");
            // Each plane descriptor is 6 bytes: transform, a zero byte and the encoded length.
            int transform = in.get() & 255, reserved = in.get() & 255, length = in.getInt();
            if (!(transform == 0 || transform == 1 || transform == 4 || transform == 7
                    || transform == 9) || reserved != 0
                    || length < 0 || length > in.remaining() || length > pixels * (bytes + 1) + 4096)
                throw new IOException("Invalid adaptive numeric plane");
            byte[] encoded = new byte[length]; in.get(encoded);
            int[] plane = NumericPlaneDecoder.decode(encoded, bits, transform, width, height);
            for (int pixel = 0; pixel < pixels; pixel++) {
                // Fields decode in order, so raw[q−2..q−1] already holds the previous field's
                // final value; e.g. previous 65,535 and delta 3 give (3 + 65,535) & 65,535 = 2.
                int q = (pixel * fields + field) * 2, value = plane[pixel];
                if (crossCodec != 0 && ((field > 0 && field < 12) || (field > 12 && field < 24)))
                    value = (value + (((raw[q - 2] & 255) << 8) | (raw[q - 1] & 255))) & 65535;
                raw[q] = (byte) (value >>> 8); raw[q + 1] = (byte) value;
            }
        }
        if (in.hasRemaining()) throw new IOException("Trailing adaptive field container data");
        return raw;
    }
}
