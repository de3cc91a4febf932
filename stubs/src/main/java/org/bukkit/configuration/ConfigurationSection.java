// Заглушка API Paper
package org.bukkit.configuration;

import java.util.Set;

import org.bukkit.Location;

public interface ConfigurationSection {
    boolean contains(String path);
    Object get(String path);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    Location getLocation(String path);
    ConfigurationSection getConfigurationSection(String path);
    Set<String> getKeys(boolean deep);
}
