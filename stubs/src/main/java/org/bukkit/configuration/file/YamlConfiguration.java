/* Stand-in of the Bukkit API (org.bukkit.configuration.file.YamlConfiguration) for the server stand-in, read and written through SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        // Errors are dropped without a log line, while Bukkit logs an unreadable or invalid file
        // at SEVERE.
        try {
            Object loaded = file.exists() ? yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : null;
            if (loaded instanceof Map) return new YamlConfiguration(map(loaded));
        } catch (IOException | RuntimeException ignored) {
        }
        return new YamlConfiguration();
    }
}
