/*
 * Bukkit plugin core that tracks which online players still have to pass authentication and keeps
 * per-player records in data.yml. On enable it loads the config, places a limbo spot with a
 * barrier beneath it, hands this instance to a listener and command executors, and starts a
 * repeating action-bar reminder. The listener and command executors reach the shared in-memory
 * sets and captcha map through the getters. Hashing and the per-IP account count both work on the
 * same dataConfig that saveDataConfig writes back to disk.
 */
package org.FENROZO.unrealAuth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class UnrealAuth extends JavaPlugin {

    // Сессии и статусы
    private final Set<UUID> needsLogin = new HashSet<>();
    /**
     * Players waiting for a PIN; the action bar only shows the PIN prompt when the player is not
     * also in needsLogin.
     */
    private final Set<UUID> needsPin = new HashSet<>();
    /**
     * Any entry here blocks authentication, whatever the Material value is.
     */
    private final Map<UUID, Material> captchaTargets = new HashMap<>();
    
    /**
     * Both fields are set in createDataConfig, so it must run before any data access.
     */
    private File dataFile;
    private FileConfiguration dataConfig;
    private Location limboLocation;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before listeners and commands are registered so their handlers never see a null
        // dataConfig.
        createDataConfig();

        // Локация "Лимба" над миром
        limboLocation = new Location(Bukkit.getWorlds().get(0), 29000000.5, 319, 29000000.5);
        
        // Установить барьер под локацией, чтобы не падать
        limboLocation.clone().subtract(0, 1, 0).getBlock().setType(Material.BARRIER);

        getServer().getPluginManager().registerEvents(new AuthListener(this), this);
        AuthCommands authCommands = new AuthCommands(this);
        // Each command name must be declared in the plugin descriptor, because getCommand returns
        // null otherwise.
        getCommand("register").setExecutor(authCommands);
        getCommand("login").setExecutor(authCommands);
        getCommand("setpin").setExecutor(authCommands);
        getCommand("pin").setExecutor(authCommands);
        getCommand("auth").setExecutor(new AdminCommands(this));

        startActionBarTask();
        getLogger().info("UnrealAuth запущен! Hashing, Limbo, Сессии и Лимиты активированы.");
    }

    private void createDataConfig() {
        dataFile = new File(getDataFolder(), "data.yml");
        // A failed createNewFile is only printed; loadConfiguration still runs, giving an empty
        // configuration.
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            try { dataFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    public FileConfiguration getDataConfig() { return dataConfig; }

    public void saveDataConfig() {
        // Write errors are printed, not thrown, so callers cannot tell whether the save succeeded.
        try { dataConfig.save(dataFile); } catch (IOException e) { e.printStackTrace(); }
    }

    // Метод для хеширования паролей (SHA-256)
    public String hash(String password, UUID salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The UUID text goes in before the password, so the same password under two UUIDs
            // gives different digests; the 32-byte SHA-256 result encodes to 44 Base64 characters.
            md.update(salt.toString().getBytes(StandardCharsets.UTF_8));
            byte[] hashedBytes = md.digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hashedBytes);
        } catch (Exception e) {
            // Checked failures are rethrown unchecked, so callers need no try block.
            throw new RuntimeException("Ошибка хеширования", e);
        }
    }

    private void startActionBarTask() {
        // Delay 0 and period 40 ticks, about every two seconds at 20 ticks per second; a stored
        // password path picks the login prompt, otherwise the register prompt.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (needsLogin.contains(p.getUniqueId())) {
                    String path = "players." + p.getUniqueId().toString();
                    if (dataConfig.contains(path + ".password")) {
                        p.sendActionBar(MiniMessage.miniMessage().deserialize("<gradient:#ff758c:#ff7eb3>Войдите: /login <пароль></gradient>"));
                    } else {
                        p.sendActionBar(MiniMessage.miniMessage().deserialize("<gradient:#84fab0:#8fd3f4>Регистрация: /register <пароль> <повтор></gradient>"));
                    }
                } else if (needsPin.contains(p.getUniqueId())) {
                    p.sendActionBar(MiniMessage.miniMessage().deserialize("<gradient:#f6d365:#fda085>Безопасность OP: Введите или установите PIN!</gradient>"));
                }
            }
        }, 0L, 40L);
    }

    public void sendMessage(CommandSender sender, String miniMessageFormat) {
        sender.sendMessage(MiniMessage.miniMessage().deserialize(miniMessageFormat));
    }

    public void sendTitle(Player p, String title, String subtitle) {
        p.showTitle(Title.title(MiniMessage.miniMessage().deserialize(title), MiniMessage.miniMessage().deserialize(subtitle)));
    }

    // ==========================================
    // МЕТОДЫ ДЛЯ СЕССИЙ И ЛИМИТОВ
    // ==========================================

    public boolean isAuthenticated(Player p) {
        UUID id = p.getUniqueId();
        // True only when the player is in none of the three pending collections.
        return !needsLogin.contains(id) && !needsPin.contains(id) && !captchaTargets.containsKey(id);
    }

    public int getAccountsByIP(String ip) {
        // With no players section, zero is returned before getConfigurationSection is used.
        if (!dataConfig.contains("players")) return 0;
        int count = 0;
        for (String uuid : dataConfig.getConfigurationSection("players").getKeys(false)) {
            // Records without an ip give null and are not counted; the ip argument must itself be
            // non-null.
            if (ip.equals(dataConfig.getString("players." + uuid + ".ip"))) count++;
        }
        return count;
    }

    public Location getLimboLocation() { return limboLocation; }
    /**
     * These getters return the live collections, so callers change the shared state directly.
     */
    public Set<UUID> getNeedsLogin() { return needsLogin; }
    public Set<UUID> getNeedsPin() { return needsPin; }
    public Map<UUID, Material> getCaptchaTargets() { return captchaTargets; }
}
