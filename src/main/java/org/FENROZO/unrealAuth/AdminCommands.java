/*
 * Lets an operator delete a player's stored account, or only their PIN, from the plugin's data
 * config, and saves the change at once. The player is looked up by name through the offline-player
 * lookup, so the record can be reset while they are offline.
 */
package org.FENROZO.unrealAuth;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class AdminCommands implements CommandExecutor {
    private final UnrealAuth plugin;

    public AdminCommands(UnrealAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Non-operators get no reply, and returning true stops Bukkit from printing the plugin.yml
        // usage.
        if (!sender.isOp()) return true;
        if (args.length != 2 || !(args[0].equalsIgnoreCase("unregister") || args[0].equalsIgnoreCase("resetpin"))) {
            plugin.sendMessage(sender, "<red>Использование: /auth <unregister|resetpin> <ник></red>");
            return true;
        }
        boolean resetPin = args[0].equalsIgnoreCase("resetpin");
        String path = "players." + Bukkit.getOfflinePlayer(args[1]).getUniqueId();
        if (!plugin.getDataConfig().contains(path + (resetPin ? ".pin" : ".password"))) {
            plugin.sendMessage(sender, "<red>У игрока " + args[1] + (resetPin ? " нет PIN-кода!" : " нет аккаунта!") + "</red>");
            return true;
        }
        // Unregister removes the whole players.<uuid> section, PIN included, while resetpin drops
        // only its pin key.
        plugin.getDataConfig().set(resetPin ? path + ".pin" : path, null);
        plugin.saveDataConfig();
        plugin.sendMessage(sender, "<green>" + (resetPin ? "PIN-код" : "Аккаунт") + " игрока " + args[1] + " сброшен</green>");
        return true;
    }
}
