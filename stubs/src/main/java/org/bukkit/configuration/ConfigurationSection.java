/*
 * Stand-in of the Bukkit API (org.bukkit.configuration.ConfigurationSection) for the server
 * stand-in: nested maps read and written by dotted paths, falling back to a tree of defaults.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values;
    /** The same path in the tree of defaults, or null. */
    protected final ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> values, ConfigurationSection defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    /** The keys directly below this section, in file order, then those only the defaults have. */
    public Set<String> getKeys(boolean deep) {
        // deep is ignored, so nested paths never appear, and the defaults' keys are always added;
        // Bukkit lists nested paths when deep is true and adds default keys only while
        // copyDefaults is on.
        Set<String> keys = new LinkedHashSet<>(values.keySet());
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        return keys;
    }

    public Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public void set(String path, Object value) {
        Map<String, Object> map = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = child(map, keys[i]);
        }
        if (value == null) map.remove(keys[keys.length - 1]);
        else map.put(keys[keys.length - 1], value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        ConfigurationSection fallback = defaults == null ? null : defaults.getConfigurationSection(path);
        return value instanceof Map ? new ConfigurationSection(map(value), fallback) : fallback;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number value ? value.doubleValue() : def;
    }

    private Object own(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = map(value).get(key);
        }
        return value;
    }

    protected static Map<String, Object> child(Map<String, Object> map, String key) {
        if (!(map.get(key) instanceof Map)) map.put(key, new LinkedHashMap<String, Object>());
        return map(map.get(key));
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }
}
