// Заглушка API Paper
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;

import org.bukkit.*;
import org.bukkit.configuration.ConfigurationSection;

// Location хранится как world, x, y, z
public abstract class FileConfiguration implements ConfigurationSection {
    protected final Map<String, Object> map;

    protected FileConfiguration(Map<String, Object> map) { this.map = map; }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String path, boolean create) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map) && create) section.put(keys[i], child = new LinkedHashMap<String, Object>());
            section = child instanceof Map ? (Map<String, Object>) child : null;
        }
        return section;
    }

    private static String key(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    public Object get(String path) {
        Map<String, Object> section = parent(path, false);
        return section == null ? null : section.get(key(path));
    }

    public void set(String path, Object value) {
        // Bukkit also keeps yaw, pitch and a type tag for a Location, but this stub drops them.
        if (value instanceof Location l) value = new LinkedHashMap<>(Map.of("world", l.getWorld().getName(), "x", l.getX(), "y", l.getY(), "z", l.getZ()));
        Map<String, Object> section = parent(path, value != null);
        if (value != null) section.put(key(path), value);
        else if (section != null) section.remove(key(path));
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public Location getLocation(String path) {
        if (!(get(path) instanceof Map<?, ?> m)) return null;
        World world = Bukkit.getWorlds().stream().filter(w -> w.getName().equals(m.get("world"))).findFirst().orElse(null);
        return new Location(world, ((Number) m.get("x")).doubleValue(), ((Number) m.get("y")).doubleValue(), ((Number) m.get("z")).doubleValue());
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> m ? new YamlConfiguration((Map<String, Object>) m) : null; }

    /**
     * deep is ignored and only top-level keys come back, while Bukkit with true also lists nested
     * paths.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    public abstract void save(File file) throws IOException;
}
