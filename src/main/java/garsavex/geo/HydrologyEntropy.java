/*
 * Decompresses a freshwater frame from a given offset with the codec chosen by number, 0 for Zstd
 * and 1 for XZ, and requires output of exactly the expected length. Bounds are checked before
 * decoding, and runtime errors from either library come back as IOException.
 */
package garsavex.geo;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.tukaani.xz.XZInputStream;

/** Validates and decodes freshwater frames compressed with Zstd or XZ. */
final class HydrologyEntropy {
    /** Memory limit for the XZ decoder, in KiB. */
    static final int XZ_MEMORY_LIMIT_KIB = 8192;
    private HydrologyEntropy() {}

    static byte[] decode(byte[] frame, int offset, int codec, int length) throws IOException {
        if (offset < 0 || offset >= frame.length || frame.length > 16_000_000 || length < 0 || length > 16_000_000)
            throw new IOException("Invalid freshwater compressed frame bounds");
        try {
            byte[] decoded;
            if (codec == 0) decoded = Zstd.decompress(Arrays.copyOfRange(frame, offset, frame.length), length);
            else if (codec == 1) {
                try (var source = new ByteArrayInputStream(frame, offset, frame.length - offset);
                     var input = new XZInputStream(source, XZ_MEMORY_LIMIT_KIB)) {
                    // Reading one extra byte and then checking for end of stream rejects XZ data
                    // that decodes longer or shorter than length.
                    decoded = input.readNBytes(length + 1);
                    if (decoded.length != length || input.read() != -1) throw new IOException("Freshwater XZ decoded length mismatch");
                }
            } else throw new IOException("Unsupported freshwater entropy codec");
            // Catches a Zstd result of the wrong size.
            if (decoded.length != length) throw new IOException("Freshwater decompression length mismatch");
            return decoded;
        } catch (IOException error) { throw error; }
        catch (RuntimeException error) { throw new IOException("Invalid freshwater compressed data", error); }
    }
}
