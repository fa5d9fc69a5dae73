/*
 * Serves 256×256 regional coast tiles from a packed store. The constructor checks the store's
 * `descriptor.json` hash, version and tile size, and requires full tile coverage unless `partial`.
 * `load` reads the `.egr` payload, checks its exact size and hash, decodes it, checks the decoded
 * hash, then builds the `GeoTile`. The static `decode` either hands seed-format payloads to
 * `GeoSeedTransport` or decompresses Zstd or Deflate bodies. It then undoes row deltas and checks
 * the CRC and the mask/distance agreement.
 */
package garsavex.geo;

import com.github.luben.zstd.Zstd;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

final class GeoRegionalTransport {
    private final GeoTileLoader.Input input;
    private final Map<String, Entry> entries;

    /**
     * `sha` and `bytes` describe the `.egr` file; `rawSha` is the hash of the decoded 139,264-byte
     * tile.
     */
    private record Entry(String sha, String rawSha, int bytes) {}

    /**
     * Returns null when the boolean system property is true or the catalog has no descriptor for
     * the dataset.
     */
    static GeoRegionalTransport registered(EarthGeoData.Metadata metadata) throws IOException {
        if (Boolean.getBoolean("garsavex.originalGeographicTransport")) return null;
        String expected = GeoRegionalCatalog.DESCRIPTORS.get(metadata.dataset_id());
        if (expected == null) return null;
        String root = System.getProperty("garsavex.geoRegionalRoot");
        // `getResourceAsStream` may return null; the constructor and `load` check for that.
        GeoTileLoader.Input input = name -> root == null
                ? GeoRegionalTransport.class.getResourceAsStream("/garsavex/geo-regional/" + metadata.dataset_id() + "/" + name)
                : Files.newInputStream(Path.of(root, metadata.dataset_id(), name));
        return new GeoRegionalTransport(input, metadata, expected, false);
    }

    /**
     * With `partial`, an incomplete descriptor and a subset of tiles are accepted. Each listed
     * tile's `original_sha256` must still match the metadata, and a name absent from the metadata
     * fails because its lookup yields null.
     */
    GeoRegionalTransport(GeoTileLoader.Input input, EarthGeoData.Metadata metadata, String expected, boolean partial) throws IOException {
        this.input = input;
        try (InputStream in = input.open("descriptor.json")) {
            if (in == null) throw new IOException("Missing registered regional coast descriptor");
            // Reading 8,000,001 bytes detects an oversized descriptor before hashing.
            byte[] raw = in.readNBytes(8_000_001);
            if (raw.length > 8_000_000 || !sha(raw).equals(expected))
                throw new IOException("Regional coast descriptor SHA/length mismatch");
            JsonObject root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            int version = root.get("format_version").getAsInt();
            if (!((version == 1 || version == 2) && metadata.dataset_id().equals(root.get("logical_dataset_id").getAsString())
                    && metadata.format_version() == 1 && metadata.tile_size() == 256
                    && root.get("tile_size").getAsInt() == 256 && (partial || root.get("complete").getAsBoolean())))
                throw new IOException("Regional coast identity/version mismatch");
            JsonObject tiles = root.getAsJsonObject("tiles");
            if (!partial && !tiles.keySet().equals(metadata.tiles().keySet()))
                throw new IOException("Regional coast original coverage mismatch");
            HashMap<String, Entry> parsed = new HashMap<>();
            for (Map.Entry<String, JsonElement> item : tiles.entrySet()) {
                String name = item.getKey(); JsonObject entry = item.getValue().getAsJsonObject();
                String original = entry.get("original_sha256").getAsString();
                String sha = entry.get("sha256").getAsString(), rawSha = entry.get("raw_sha256").getAsString();
                int bytes = entry.get("file_bytes").getAsInt();
                // Unlike field tiles, coordinates may be negative, for example `-3_12.egt`.
                if (!name.matches("-?[0-9]+_-?[0-9]+\\.egt") || !Objects.equals(original, metadata.tiles().get(name))
                        || !sha.matches("[a-f0-9]{64}") || !rawSha.matches("[a-f0-9]{64}")
                        || bytes < 28 || bytes > 200_000)
                    throw new IOException("Invalid regional coast descriptor entry");
                parsed.put(name, new Entry(sha, rawSha, bytes));
            }
            entries = Map.copyOf(parsed);
        } catch (IOException e) { throw e; } catch (RuntimeException e) { throw new IOException("Malformed regional coast descriptor", e); }
    }

    GeoTile load(int tx, int tz) throws IOException {
        Entry entry = entries.get(tx + "_" + tz + ".egt");
        if (entry == null) throw new IOException("Missing registered regional coast tile");
        try (InputStream in = input.open(tx + "_" + tz + ".egr")) {
            if (in == null) throw new IOException("Missing registered regional coast payload");
            // Reading one extra byte makes both short and long files fail the length check.
            byte[] packed = in.readNBytes(entry.bytes + 1);
            if (packed.length != entry.bytes || !sha(packed).equals(entry.sha))
                throw new IOException("Regional coast physical SHA/length mismatch");
            byte[] raw = decode(packed, tx, tz);
            if (!sha(raw).equals(entry.rawSha)) throw new IOException("Regional coast canonical SHA mismatch");
            return GeoTile.takeDecoded(256, raw);
        }
    }

    /**
     * The 28-byte big-endian header holds magic, a second tag, version 1, size 256, tx, tz, length
     * 139,264 and CRC32, followed by the compressed body. The canonical tile is an 8,192-byte mask
     * (65,536 bits) plus 65,536 two-byte distances.
     */
    static byte[] decode(byte[] packed, int tx, int tz) throws IOException {
        // Buffer underflow and decompression failures surface as runtime exceptions, which are
        // rethrown as IOException.
        try {
            if (packed.length < 28 || packed.length > 200_000) throw new IOException("Invalid regional coast file length");
            ByteBuffer header = ByteBuffer.wrap(packed).order(ByteOrder.BIG_ENDIAN);
            int magic = header.getInt();
            // Seed-format payloads are handed off before any of the header checks below.
            if (magic == 0x56475331) return GeoSeedTransport.decode(packed, tx, tz, 256);
            if (magic != 0x56475231 && magic != 0x45475031) throw new IOException("Invalid regional coast magic");
            if (header.getInt() != 0x45475431 || (header.getShort() & 0xFFFF) != 1 || (header.getShort() & 0xFFFF) != 256
                    || header.getInt() != tx || header.getInt() != tz || header.getInt() != 139_264)
                throw new IOException("Invalid regional coast source header");
            long crcExpected = Integer.toUnsignedLong(header.getInt());
            byte[] raw;
            if (magic == 0x56475231) raw = Zstd.decompress(Arrays.copyOfRange(packed, 28, packed.length), 139_264);
            else try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(packed, 28, packed.length - 28))) { raw = inflater.readNBytes(139_265); }
            if (raw.length != 139_264) throw new IOException("Invalid regional coast canonical length");
            // Undo the per-row delta coding of the 16-bit distance samples
            for (int row = 0; row < 256; row++) {
                int previous = 0;
                for (int column = 0; column < 256; column++) {
                    int position = 8_192 + 2 * (row * 256 + column);
                    // Operator precedence is `+` before `&`, so the running sum wraps at 16 bits.
                    // For example, previous 0xFFFE plus delta 0x0003 gives 0x0001.
                    previous = previous + ((raw[position] & 255) << 8) + (raw[position + 1] & 255) & 0xFFFF;
                    raw[position] = (byte) (previous >>> 8); raw[position + 1] = (byte) previous;
                }
            }
            // The CRC covers the canonical values after the delta undo, not the stored deltas.
            CRC32 crc = new CRC32(); crc.update(raw);
            if (crc.getValue() != crcExpected) throw new IOException("Regional coast canonical CRC mismatch");
            for (int index = 0; index < 65_536; index++) {
                short distance = (short) (((raw[8_192 + 2 * index] & 255) << 8) | (raw[8_193 + 2 * index] & 255));
                // Every distance must be nonzero and positive exactly when its mask bit is set.
                // Cell 10 reads bit 2 of mask byte 1.
                if (distance == 0 || (distance > 0) != ((raw[index >>> 3] & (1 << (index & 7))) != 0))
                    throw new IOException("Regional coast mask/distance inconsistency");
            }
            return raw;
        } catch (IOException e) { throw e; } catch (RuntimeException e) { throw new IOException("Invalid regional coast encoding", e); }
    }

    private static String sha(byte[] raw) throws IOException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw)); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }
}
