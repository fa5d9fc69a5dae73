/*
 * Loads one country dataset from bundled resources, checking each file against SHA-256 digests
 * before use. registered finds the expected descriptor digest; the constructor verifies the
 * descriptor, maps country codes to object keys, then unpacks and verifies the template and checks
 * it names every key. country lazily decodes one object into a CountryBoundary held in a static
 * byte-budget cache shared by all instances. reconstruct splices verified objects back into the
 * template text and checks the result against the source digest. Compressed files use a frame of
 * three big-endian ints (magic, decoded size, CRC32) and a zstd payload.
 */
package garsavex.worldgen.structures;

import com.github.luben.zstd.Zstd;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.geo.ByteBudgetCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

final class CountryTransport {
    private static final String BASE = "/garsavex/country-transport/";
    /**
     * Keyed by the object's raw SHA-256, so an object shared by several datasets is decoded once;
     * entries are weighed by decodedBytes against a 48 MiB budget.
     */
    private static final ByteBudgetCache<String, CountryBoundary> COUNTRIES =
            new ByteBudgetCache<>(48L<<20, 4, CountryBoundary::decodedBytes);
    private final JsonObject descriptor;
    private final JsonObject template;
    /**
     * Country code to object key, the SHA-256 hex of that object's decoded JSON.
     */
    private final Map<String, String> countries;
    /**
     * Descriptor rows by object key, holding raw_bytes and file_bytes for each referenced object.
     */
    private final Map<String, JsonObject> objects;

    private CountryTransport(String id, String expectedDescriptor) throws Exception {
        byte[] rawDescriptor = read(BASE + id + "/descriptor.json", 1_000_000);
        // The bytes are hashed before parsing, so no unverified descriptor is read as JSON.
        if (!hash(rawDescriptor).equals(expectedDescriptor)) {
            throw new IOException("Country descriptor SHA mismatch");
        }
        descriptor = JsonParser.parseString(new String(rawDescriptor, StandardCharsets.UTF_8)).getAsJsonObject();
        // The id must name both the logical dataset and the source payload digest that reconstruct
        // later checks against.
        if (descriptor.get("format_version").getAsInt() != 1 || !id.equals(descriptor.get("logical_dataset_id").getAsString())
                || !id.equals(descriptor.get("source_payload_sha256").getAsString())) {
            throw new IOException("Country logical identity mismatch");
        }
        int sourceBytes = descriptor.get("source_raw_bytes").getAsInt();
        if (sourceBytes < 1 || sourceBytes > 64_000_000) throw new IOException("Invalid original capital size");
        HashMap<String, String> countryKeys = new HashMap<>();
        HashMap<String, JsonObject> objectRows = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : descriptor.getAsJsonObject("countries").entrySet()) {
            String key = entry.getValue().getAsString();
            // Keys must be lowercase 64-character hex, the form hash produces and the reconstruct
            // pattern matches.
            if (!key.matches("[a-f0-9]{64}")) throw new IOException("Invalid country object identity");
            countryKeys.put(entry.getKey(), key);
            JsonObject object = descriptor.getAsJsonObject("objects").getAsJsonObject(key);
            // file_bytes below 13 is refused because decode needs a 12-byte header and at least
            // one payload byte; a missing row fails the same way.
            if (object == null || object.get("raw_bytes").getAsInt() < 1
                    || object.get("raw_bytes").getAsInt() > 64_000_000
                    || object.get("file_bytes").getAsInt() < 13
                    || object.get("file_bytes").getAsInt() > 64_000_000) {
                throw new IOException("Invalid country object size");
            }
            objectRows.put(key, object);
        }
        countries = Map.copyOf(countryKeys);
        objects = Map.copyOf(objectRows);
        int templateBytes = descriptor.get("template_file_bytes").getAsInt();
        if (templateBytes < 13 || templateBytes > 1_000_000) throw new IOException("Invalid capital template size");
        // Reading with the declared size as the limit and then requiring equal length rejects both
        // longer and shorter files.
        byte[] template = read(BASE + id + "/template.vct", templateBytes);
        if (template.length != templateBytes || !hash(template).equals(descriptor.get("template_sha256").getAsString())) {
            throw new IOException("Capital template SHA mismatch");
        }
        // The template is checked twice: its compressed file hash above and its decoded JSON hash
        // here.
        byte[] decodedTemplate = decode(template, 0x56435431, 1_000_000);
        if (!hash(decodedTemplate).equals(descriptor.get("template_raw_sha256").getAsString())) {
            throw new IOException("Capital template raw SHA mismatch");
        }
        this.template = JsonParser.parseString(new String(decodedTemplate, StandardCharsets.UTF_8)).getAsJsonObject();
        if (this.template.get("format_version").getAsInt() != 1
                || this.template.getAsJsonArray("countries").size() != countries.size()) {
            throw new IOException("Capital template shape mismatch");
        }
        ArrayList<String> referenced = new ArrayList<>();
        this.template.getAsJsonArray("countries").forEach(v -> referenced.add(v.getAsString()));
        // Comparing sorted lists checks that the template's entries are exactly the placeholders
        // for the mapped keys, duplicates included, in any order.
        List<String> expected = countries.values().stream().map(k -> "@@C" + k + "@@").sorted().toList();
        if (!referenced.stream().sorted().toList().equals(expected)) {
            throw new IOException("Capital country reference mismatch");
        }
    }

    /**
     * Returns null when the system property garsavex.originalGeographicTransport is true or the id
     * is not registered. Each call reads and verifies the descriptor and template again.
     */
    static CountryTransport registered(String id) throws Exception {
        // Boolean.getBoolean reads a system property, so this switch applies to the whole JVM.
        if (Boolean.getBoolean("garsavex.originalGeographicTransport")) return null;
        String descriptor = CountryTransportCatalog.DESCRIPTORS.get(id);
        return descriptor == null ? null : new CountryTransport(id, descriptor);
    }

    JsonObject template() { return template; }
    boolean hasCountry(String code) { return countries.containsKey(code); }

    CountryBoundary country(String code) {
        // Unknown codes throw NullPointerException naming the code; callers can test hasCountry
        // first.
        String key = Objects.requireNonNull(countries.get(code), "Unknown country " + code);
        // The loader runs only on a cache miss and re-reads and verifies the object each time it
        // runs.
        return COUNTRIES.get(key, () -> {
            JsonObject info = objects.get(key);
            byte[] raw = object(key, info);
            JsonObject value = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            // Refuses a descriptor that maps a code to another country's object.
            if (!code.equals(value.get("code").getAsString())) throw new IOException("Country code mismatch");
            return new CountryBoundary(new Gson().fromJson(value.get("polygons"), double[][][].class));
        });
    }

    private static byte[] object(String key, JsonObject info) throws Exception {
        int fileBytes = info.get("file_bytes").getAsInt();
        byte[] encoded = read(BASE + "objects/" + key + ".vcp", fileBytes);
        if (encoded.length != fileBytes) throw new IOException("Country object length mismatch");
        // The expected raw_bytes is passed as the decode limit, so a frame announcing more is
        // refused before decompressing.
        byte[] raw = decode(encoded, 0x56435031, info.get("raw_bytes").getAsInt());
        // The key is also the content digest, so a match proves these bytes are the named object.
        if (raw.length != info.get("raw_bytes").getAsInt() || !hash(raw).equals(key)) {
            throw new IOException("Country object raw identity mismatch");
        }
        return raw;
    }

    byte[] reconstruct(String sourceSha) throws Exception {
        // Decodes the template text for sourceSha with its placeholders still in place.
        String template = new String(decode(read(BASE + sourceSha + "/template.vct", 1_000_000),
                0x56435431, 1_000_000), StandardCharsets.UTF_8);
        // The pattern includes the surrounding quotes, so each JSON string placeholder is replaced
        // by the object's JSON value itself.
        Pattern reference = Pattern.compile("\"@@C([a-f0-9]{64})@@\"");
        Matcher matcher = reference.matcher(template);
        StringBuilder rebuilt = new StringBuilder();
        while (matcher.find()) {
            byte[] fragment = object(matcher.group(1), objects.get(matcher.group(1)));
            // quoteReplacement keeps any $ or \ in the fragment literal rather than read as group
            // references.
            matcher.appendReplacement(rebuilt, Matcher.quoteReplacement(
                    new String(fragment, StandardCharsets.UTF_8)));
        }
        matcher.appendTail(rebuilt);
        byte[] raw = rebuilt.toString().getBytes(StandardCharsets.UTF_8);
        // The rebuilt bytes must match both source_raw_bytes and sourceSha, so any expansion error
        // is caught.
        if (raw.length != descriptor.get("source_raw_bytes").getAsInt() || !hash(raw).equals(sourceSha)) {
            throw new IOException("Reconstructed original capital identity mismatch");
        }
        return raw;
    }

    static ByteBudgetCache.Stats stats() { return COUNTRIES.stats(); }

    private static byte[] decode(byte[] encoded, int expectedMagic, int limit) throws IOException {
        // Twelve header bytes plus at least one byte of payload.
        if (encoded.length < 13) throw new IOException("Truncated country frame");
        ByteBuffer header = ByteBuffer.wrap(encoded).order(ByteOrder.BIG_ENDIAN);
        if (header.getInt() != expectedMagic) throw new IOException("Country frame magic mismatch");
        int rawBytes = header.getInt();
        // CRC32.getValue returns an unsigned 32-bit value, so the stored CRC is widened the same
        // way for the comparison.
        long crc = Integer.toUnsignedLong(header.getInt());
        // The size is checked before decompressing, so a header cannot request a buffer beyond
        // limit.
        if (rawBytes < 1 || rawBytes > limit) throw new IOException("Invalid country decoded size");
        // The payload starts after the 12-byte header; the result length and CRC32 are checked
        // afterwards.
        byte[] raw = Zstd.decompress(Arrays.copyOfRange(encoded, 12, encoded.length), rawBytes);
        CRC32 verifier = new CRC32();
        verifier.update(raw);
        if (raw.length != rawBytes || verifier.getValue() != crc) throw new IOException("Country frame CRC/size mismatch");
        return raw;
    }

    private static byte[] read(String name, int limit) throws IOException {
        try (InputStream input = CountryTransport.class.getResourceAsStream(name)) {
            if (input == null) throw new IOException("Missing shared country data: " + name);
            // Reading limit + 1 bytes reveals an oversized resource without reading all of it.
            byte[] data = input.readNBytes(limit + 1);
            if (data.length > limit) throw new IOException("Oversized shared country data");
            return data;
        }
    }

    private static String hash(byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex, matching the digests stored in the descriptor and
        // catalog.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
