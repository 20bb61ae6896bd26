/*
 * Stand-in of the Bukkit API (org.bukkit.configuration.file.FileConfiguration) for the server
 * stand-in: a configuration with defaults that a save writes out for every key still missing
 * once copyDefaults is on.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();
    private final Map<String, Object> defaultValues;

    protected FileConfiguration(Map<String, Object> values) {
        this(values, new LinkedHashMap<>());
    }

    private FileConfiguration(Map<String, Object> values, Map<String, Object> defaultValues) {
        super(values, new ConfigurationSection(defaultValues, null) {
        });
        this.defaultValues = defaultValues;
    }

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        defaults.set(path, value);
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        // Defaults join the values only inside save, so saveToString called alone leaves them out,
        // while Bukkit's YAML output includes them whenever copyDefaults is on.
        if (options.copyDefaults) copyMissing(defaultValues, values);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        from.forEach((key, value) -> {
            if (value instanceof Map) copyMissing(map(value), child(to, key));
            else to.putIfAbsent(key, value);
        });
    }

    public static class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}
