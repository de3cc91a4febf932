// Заглушка API Paper
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    // Вызывается сервером: описание из plugin.yml
    public void init(Map<String, Object> description, File pluginsFolder) {
        String name = (String) description.get("name");
        dataFolder = new File(pluginsFolder, name);
        logger = Logger.getLogger(name);
        if (description.get("commands") instanceof Map<?, ?> declared) declared.keySet().forEach(c -> commands.put((String) c, new PluginCommand((String) c)));
    }

    public void onEnable() {}

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try {
            // A missing config.yml resource makes Files.copy throw NullPointerException, where
            // Paper's saveResource throws IllegalArgumentException.
            Files.copy(getClass().getClassLoader().getResourceAsStream("config.yml"), file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Unlike Paper, the bundled config.yml is not attached as defaults.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return Bukkit.getServer(); }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
}
