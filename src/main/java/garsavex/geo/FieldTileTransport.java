/*
 * Loads mountain or ecosystem field tiles from a packed transport store and checks that each
 * decoded tile is identical to its original. The constructor reads `descriptor.json`, requires its
 * SHA-256 to equal the expected value, and checks every entry against the caller's original
 * manifest. It also checks the 28- or 32-byte source header stored with each entry, then keeps the
 * entries as an immutable map. `load` reads the `.vft` file, checks its exact size and hash,
 * strips the optional container prefix, then decompresses and restores the values. It returns them
 * only if both CRC32 and SHA-256 match.
 */
package garsavex.geo;

import com.github.luben.zstd.Zstd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.CRC32;

final class FieldTileTransport {
    private final Kind kind;
    private final int format;
    private final Resources input;
    private final Map<String, Entry> entries;

    /**
     * For each kind: `text` must equal the descriptor's "kind", `magic` is the first header int,
     * `headerBytes` is the exact header size, `fields` and `bytes` give values per cell and bytes
     * per value, and `maximum` caps the `.vft` size. Mountain headers hold 7 ints (28 bytes);
     * ecosystem headers add a field count (32 bytes).
     */
    enum Kind {
        MOUNTAIN("mountain", 0x56454D31, 28, 5, 2, 200_000),
        ECOSYSTEM("ecosystem", 0x56454532, 32, GeographicEcosystems.FIELD_COUNT, 1, 700_000);
        final String text; final int magic, headerBytes, fields, bytes, maximum;
        Kind(String t, int m, int h, int f, int b, int n) {text = t; magic = m; headerBytes = h; fields = f; bytes = b; maximum = n;}
    }

    /**
     * `maximum` is an upper bound; the registered implementation throws when the stream is missing
     * or longer than `maximum`.
     */
    @FunctionalInterface
    interface Resources { byte[] read(String name, int maximum) throws IOException; }

    /**
     * `sourceSha` must match the manifest, `rawSha` and `length` describe the restored bytes,
     * `transformedLength` is the decompressed size before restore, and `fileBytes`/`sha` describe
     * the `.vft` file. Legacy files have no container prefix.
     */
    private record Entry(String sourceSha, byte[] sourceHeader, String rawSha, int length,
            int transformedLength, int fileBytes, String sha, boolean legacy) {}

    /**
     * Returns null when the boolean system property is true or the catalog has no descriptor for
     * `id`. Otherwise resources come from the directory named by `garsavex.fieldTilesRoot`, or
     * from the classpath when that property is unset.
     */
    static FieldTileTransport registered(String id, Kind kind, Map<String,String> originalManifest) throws IOException {
        if (Boolean.getBoolean("garsavex.originalGeographicTransport")) return null;
        String expected = FieldTileCatalog.DESCRIPTORS.get(id); if (expected == null) return null;
        String root = System.getProperty("garsavex.fieldTilesRoot");
        Resources input = (name,max) -> {
            try (InputStream in = root == null
                    ? FieldTileTransport.class.getResourceAsStream("/garsavex/field-tiles/" + id + "/" + name)
                    : Files.newInputStream(Path.of(root, id, name))) {
                if (in == null) throw new IOException("Missing registered field transport: " + id + "/" + name);
                // Reading one byte past the limit detects oversized input without consuming the
                // whole stream.
                byte[] b = in.readNBytes(max + 1); if (b.length > max) throw new IOException("Oversized registered field transport: " + name); return b;
            }
        };
        return new FieldTileTransport(id, kind, originalManifest, expected, input);
    }

    FieldTileTransport(String id, Kind kind, Map<String,String> originalManifest, String expectedDescriptor, Resources input) throws IOException {
        this.kind = kind;
        this.input = input;
        // The descriptor is capped at 4,000,000 bytes and hashed before any JSON parsing.
        byte[] raw = input.read("descriptor.json", 4_000_000);
        if (!hash(raw).equals(expectedDescriptor)) throw new IOException("Field transport descriptor identity mismatch");
        // Gson lookups on absent keys, wrong JSON types, bad hex and non-exact integers throw
        // runtime exceptions; these are rethrown below as one IOException.
        try {
            JsonObject root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            format = integer(root, "format_version");
            // Formats 1 to 3 are accepted; from format 2 on, `adaptive_container` must be `VPA1`.
            if (!((format == 1 || format == 2 || format == 3) && (format < 2 || root.get("adaptive_container").getAsString().equals("VPA1")) && root.get("logical_dataset_id").getAsString().equals(id)
                    && root.get("kind").getAsString().equals(kind.text)))
                throw new IOException("Field transport logical metadata mismatch");
            JsonObject tiles = root.getAsJsonObject("tiles");
            // Equal key sets mean each manifest tile has exactly one descriptor entry, with no
            // extras.
            if (!tiles.keySet().equals(originalManifest.keySet())) throw new IOException("Field transport original manifest coverage mismatch");
            HashMap<String, Entry> parsed = new HashMap<>();
            for (Map.Entry<String,String> original : originalManifest.entrySet()) {
                String name = original.getKey(); JsonObject entry = tiles.getAsJsonObject(name);
                if (!name.matches("[0-9]+_[0-9]+\\." + (kind == Kind.MOUNTAIN ? "egm" : "ege")))
                    throw new IOException("Invalid original field name");
                String source = entry.get("source_sha256").getAsString();
                String rawSha = entry.get("raw_sha256").getAsString();
                String sha = entry.get("sha256").getAsString();
                byte[] sourceHeader = HexFormat.of().parseHex(entry.get("source_header_hex").getAsString());
                int length = integer(entry, "raw_length");
                int fileBytes = integer(entry, "file_bytes");
                boolean legacy = entry.get("legacy").getAsBoolean();
                // `transformed_length` is optional and defaults to `raw_length`.
                int transformed = entry.has("transformed_length") ? integer(entry, "transformed_length") : length;
                // `length` must lie between one cell and 128×128 cells. For a mountain tile that
                // is 10 to 163,840 bytes. The transformed bound is computed in long arithmetic, so
                // `2 * length` cannot overflow. A legacy entry's file hash must equal its source
                // hash.
                if (source.equals(original.getValue()) && source.matches("[a-f0-9]{64}") && rawSha.matches("[a-f0-9]{64}")
                        && sha.matches("[a-f0-9]{64}") && sourceHeader.length == kind.headerBytes
                        && fileBytes > kind.headerBytes && fileBytes <= kind.maximum && length >= kind.fields * kind.bytes
                        && length <= 16_384 * kind.fields * kind.bytes && transformed >= 1
                        && transformed <= 2L * length + 4_096 && (!legacy || sha.equals(source))) {
                    try (DataInputStream header = new DataInputStream(new ByteArrayInputStream(sourceHeader))) {
                        int magic=header.readInt(), tx=header.readInt(), tz=header.readInt(), w=header.readInt(), h=header.readInt();
                        // With `||` short-circuiting, the field-count int is read only for
                        // ecosystems, so the next read is the length. The header must repeat the
                        // name's coordinates, and the length must equal w·h·fields·bytes, for
                        // example 128·128·5·2 = 163,840 for a mountain tile.
                        if (magic != kind.magic || !name.equals(tx + "_" + tz + (kind == Kind.MOUNTAIN ? ".egm" : ".ege")) || tx < 0 || tz < 0
                                || w < 1 || h < 1 || w > 128 || h > 128
                                || (kind == Kind.ECOSYSTEM && header.readInt() != kind.fields)
                                || header.readInt() != length || length != w * h * kind.fields * kind.bytes)
                            throw new IOException("Invalid original field header");
                    }
                    parsed.put(name, new Entry(source, sourceHeader, rawSha, length, transformed, fileBytes, sha, legacy));
                } else throw new IOException("Invalid field transport entry: " + name);
            }
            entries = Map.copyOf(parsed);
        } catch (IOException e) { throw e; } catch (RuntimeException e) { throw new IOException("Malformed field transport descriptor", e); }
    }

    /**
     * `intValueExact` throws `ArithmeticException` for fractional or out-of-range numbers.
     */
    private static int integer(JsonObject object, String name) { return object.get(name).getAsBigDecimal().intValueExact(); }

    private static String hash(byte[] raw) throws IOException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw)); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /**
     * Callers must pass the same source SHA and the same tile extent that the stored header holds;
     * any difference throws.
     */
    byte[] load(String name, String originalSha, int tx, int tz, int width, int height) throws IOException {
        Entry e = entries.get(name); if (e == null || !e.sourceSha.equals(originalSha))
            throw new IOException("Missing original field entry: " + name);
        // For example, `12_34.egm` is read from `12_34.vft`.
        String transportName = name.substring(0, name.lastIndexOf('.')) + ".vft";
        byte[] packed = input.read(transportName, e.fileBytes); if (packed.length != e.fileBytes || !hash(packed).equals(e.sha))
            throw new IOException("Field tile transport identity mismatch: " + name);
        int mode = 0, codec = 0;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed))) {
            // Non-legacy files start with an 8-byte prefix: magic, mode byte, codec byte and a
            // zero short. Codec 2 is accepted only from descriptor format 3.
            if (!e.legacy) {
                if (in.readInt() != 0x56465431) throw new IOException("Unknown field tile transport");
                mode = in.readUnsignedByte(); codec = in.readUnsignedByte();
                if (mode > 3 || codec > (format >= 3 ? 2 : 1) || in.readUnsignedShort() != 0) throw new IOException("Invalid field tile encoding");
            }
            byte[] header = in.readNBytes(kind.headerBytes);
            if (!Arrays.equals(header, e.sourceHeader)) throw new IOException("Field tile original header mismatch");
            // The header's trailing int is the CRC32 of the restored bytes, read as unsigned.
            long crcValue; try (DataInputStream source = new DataInputStream(new ByteArrayInputStream(header))) {
                if (source.readInt() != kind.magic || source.readInt() != tx || source.readInt() != tz || source.readInt() != width
                        || source.readInt() != height || (kind == Kind.ECOSYSTEM && source.readInt() != kind.fields)
                        || source.readInt() != e.length) throw new IOException("Field tile requested extent mismatch");
                crcValue = Integer.toUnsignedLong(source.readInt());
            }
            // Mode 3 is allowed only for mountain tiles with a non-zero codec. Every other mode
            // must decompress straight to the raw length.
            if ((mode == 3 && (kind != Kind.MOUNTAIN || codec == 0)) || (mode != 3 && e.transformedLength != e.length))
                throw new IOException("Invalid field transformed-length policy");
            byte[] body = in.readAllBytes(), decoded;
            if (codec == 2) decoded = HydrologyEntropy.decode(body, 0, 1, e.transformedLength);
            else { decoded = new byte[e.transformedLength]; if (codec == 0) RegionalRaster.inflate(body, decoded); else {
                        // For Zstd, both the frame's declared content size and the decompressed
                        // count must equal `transformedLength`.
                        if (Zstd.getFrameContentSize(body) != decoded.length) throw new IOException("Field Zstd declared length mismatch");
                        long result = Zstd.decompressByteArray(decoded, 0, decoded.length, body, 0, body.length);
                        if (Zstd.isError(result) || result != decoded.length) throw new IOException("Field Zstd decoded length mismatch");
            } }
            // Mode 3 decodes numerically at `bytes`·8 bits per value; other modes pass the mode to
            // `RegionalRaster.restore`.
            byte[] raw = mode == 3
                    ? NumericFieldDecoder.decode(decoded, width, height, kind.fields, kind.bytes * 8, false)
                    : RegionalRaster.restore(decoded, width, height, kind.fields, kind.bytes, mode);
            // Both checks run on the restored bytes, so any decoding error in any codec or mode is
            // rejected.
            CRC32 crc = new CRC32(); crc.update(raw);
            if (crc.getValue() != crcValue || !hash(raw).equals(e.rawSha))
                throw new IOException("Field original decoded values mismatch: " + name);
            return raw;
        }
    }
}
