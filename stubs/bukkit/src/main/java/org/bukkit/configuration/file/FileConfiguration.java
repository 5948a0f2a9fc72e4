/*
 * Stand-in for org.bukkit.configuration.file.FileConfiguration of the Bukkit API (see README.md): a
 * plug-in's YAML settings, read by dotted path such as "onebot.host".
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Object root;

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /** Reads the file; a missing file gives an empty configuration. */
    public static FileConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new FileConfiguration(null);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            // An unreadable file throws here. Bukkit's YamlConfiguration.loadConfiguration instead
            // logs the error and returns an empty configuration.
            throw new UncheckedIOException(e);
        }
    }

    /** The value at the path as text, or null when there is none. */
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /** The value at the path as a number, or 0 when it is none. */
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }
}
