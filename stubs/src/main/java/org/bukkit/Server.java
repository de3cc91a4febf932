// Заглушка API Paper
package org.bukkit;

import java.util.*;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    List<World> getWorlds();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    OfflinePlayer getOfflinePlayer(String name);
    PluginManager getPluginManager();
    int broadcast(Component message);
}
