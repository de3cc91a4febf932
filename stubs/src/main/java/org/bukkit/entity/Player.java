// Заглушка API Paper
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.*;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    InetSocketAddress getAddress();
    String getName();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    void setFlySpeed(float value);
    void setAllowFlight(boolean flight);
    void setFlying(boolean value);
    boolean teleport(Location location);
    Location getLocation();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    void showPlayer(Plugin plugin, Player player);
    void hidePlayer(Plugin plugin, Player player);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
