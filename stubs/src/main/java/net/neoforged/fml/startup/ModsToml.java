// Stand-in for FML's reading of META-INF/neoforge.mods.toml: only the [[mods]] ids and versions and the [[mixins]] configs.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The parts of one mods.toml the loader acts on; the other tables and keys are skipped. */
public record ModsToml(List<Mod> mods, List<String> mixinConfigs) {
    public record Mod(String modId, String version) {}

    public static ModsToml read(URL url) {
        try (InputStream in = url.openStream()) {
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot read " + url + ": " + e.getMessage(), e);
        }
    }

    /** Reads table headers and single-line string values. */
    public static ModsToml parse(String text) {
        List<Mod> mods = new ArrayList<>();
        List<String> mixins = new ArrayList<>();
        String table = "";
        String modId = null;
        String version = null;
        for (String line : text.split("\r?\n")) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                if (table.equals("[[mods]]") && modId != null) mods.add(new Mod(modId, version));
                modId = null;
                version = null;
                int close = line.lastIndexOf(']');
                table = close < 0 ? line : line.substring(0, close + 1).replace(" ", "");
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).strip();
            String raw = line.substring(eq + 1).strip();
            String value = string(raw);
            if (value == null) continue;
            switch (table) {
                case "[[mods]]" -> {
                    if (key.equals("modId")) modId = value;
                    else if (key.equals("version")) version = value;
                }
                case "[[mixins]]" -> {
                    if (key.equals("config")) mixins.add(value);
                }
                default -> {}
            }
        }
        if (table.equals("[[mods]]") && modId != null) mods.add(new Mod(modId, version));
        return new ModsToml(List.copyOf(mods), List.copyOf(mixins));
    }

    /** A basic "..." (with escapes) or literal '...' string, or null for other values. */
    private static String string(String raw) {
        if (raw.isEmpty()) return null;
        char quote = raw.charAt(0);
        if (quote != '"' && quote != '\'') return null;
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == quote) return out.toString();
            if (c == '\\' && quote == '"' && i + 1 < raw.length()) {
                char e = raw.charAt(++i);
                out.append(switch (e) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    default -> e;
                });
            } else {
                out.append(c);
            }
        }
        throw new IllegalArgumentException("unterminated string: " + raw);
    }
}
