// Stand-in for Minecraft's dedicated-server Settings: typed reads of a properties file.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public abstract class Settings<T extends Settings<T>> {
    protected final Properties properties;

    public Settings(Properties properties) {
        this.properties = properties;
    }

    public static Properties loadFromFile(Path path) {
        Properties properties = new Properties();
        if (Files.isRegularFile(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            } catch (IOException e) {
                // A read failure throws here; the game's Settings logs the error and goes on with
                // empty properties.
                throw new IllegalStateException("Failed to load properties from file: " + path, e);
            }
        }
        return properties;
    }

    protected String get(String key, String fallback) {
        String value = properties.getProperty(key);
        if (value == null) {
            properties.setProperty(key, fallback);
            return fallback;
        }
        return value;
    }

    protected boolean get(String key, boolean fallback) {
        return Boolean.parseBoolean(get(key, Boolean.toString(fallback)).trim());
    }
}
