/*
 * Runs the register, login, setpin and pin commands and returns an authenticated player to normal
 * play. A player sits in the plugin's needsLogin set after the captcha. A successful /register or
 * /login hands off to checkOpStatus. That method sends operators on to a PIN step in needsPin and
 * restores everyone else straight away. /setpin and /pin clear the PIN step and call
 * restorePlayer, which the join listener also calls for session logins. All persistent state is
 * read and written under "players.<uuid>" in the plugin's data config, and each change is saved at
 * once.
 */
package org.FENROZO.unrealAuth;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

public class AuthCommands implements CommandExecutor {
    /**
     * Supplies the shared needsLogin and needsPin sets, the data config, hashing and message
     * helpers.
     */
    private final UnrealAuth plugin;

    public AuthCommands(UnrealAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Console and other non-player senders are ignored; returning true everywhere stops Bukkit
        // from printing the command's usage text.
        if (!(sender instanceof Player player)) return true;
        String uuidStr = player.getUniqueId().toString();
        // The IP string serves both the per-IP account limit and the stored "ip" that onJoin
        // compares for session logins.
        String ip = player.getAddress().getAddress().getHostAddress();

        if (command.getName().equalsIgnoreCase("register")) {
            // Refuses anyone not waiting in needsLogin as well as anyone with a stored password,
            // so both get the same reply.
            if (!plugin.getNeedsLogin().contains(player.getUniqueId()) || plugin.getDataConfig().contains("players." + uuidStr + ".password")) {
                plugin.sendMessage(player, "<red>Вы уже зарегистрированы!</red>");
                return true;
            }
            // Needs exactly two matching arguments: "/register abc abc" passes, while "/register
            // abc abd" or "/register abc" gets the usage line.
            if (args.length != 2 || !args[0].equals(args[1])) {
                plugin.sendMessage(player, "<red>Использование: /register <пароль> <повтор></red>");
                return true;
            }

            int maxAccounts = plugin.getConfig().getInt("max-accounts-per-ip", 3);
            // The check is >=, so with the default limit of 3 and three accounts already counted
            // for this IP, a fourth registration is refused.
            if (plugin.getAccountsByIP(ip) >= maxAccounts) {
                plugin.sendMessage(player, "<red>Превышен лимит аккаунтов на этом IP!</red>");
                return true;
            }

            // The stored value is plugin.hash of the password and the UUID; login recomputes it
            // the same way, so the two calls must stay in step.
            String hashedPass = plugin.hash(args[0], player.getUniqueId());
            plugin.getDataConfig().set("players." + uuidStr + ".password", hashedPass);
            plugin.getDataConfig().set("players." + uuidStr + ".ip", ip);
            // Saved before the player leaves needsLogin, so the account exists on disk before play
            // resumes.
            plugin.saveDataConfig();

            plugin.getNeedsLogin().remove(player.getUniqueId());
            plugin.sendTitle(player, "<green>Успешно!</green>", "<gray>Регистрация завершена</gray>");
            checkOpStatus(player, uuidStr, ip);
            return true;
        }

        if (command.getName().equalsIgnoreCase("login")) {
            if (!plugin.getNeedsLogin().contains(player.getUniqueId())) {
                plugin.sendMessage(player, "<red>Вы уже вошли!</red>");
                return true;
            }
            if (args.length != 1) {
                plugin.sendMessage(player, "<red>Использование: /login <пароль></red>");
                return true;
            }
            // With no stored password savedHash is null, equals returns false, and the player sees
            // the wrong-password title.
            String savedHash = plugin.getDataConfig().getString("players." + uuidStr + ".password");
            String inputHash = plugin.hash(args[0], player.getUniqueId());
            if (inputHash.equals(savedHash)) {
                plugin.getNeedsLogin().remove(player.getUniqueId());
                plugin.sendTitle(player, "<green>С возвращением!</green>", "");
                checkOpStatus(player, uuidStr, ip);
            } else {
                plugin.sendTitle(player, "<red>Ошибка!</red>", "<gray>Неверный пароль</gray>");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("setpin")) {
            // Non-operators and players still waiting to log in are ignored without a message.
            if (!player.isOp() || plugin.getNeedsLogin().contains(player.getUniqueId())) return true;
            // A PIN can only be set once; after that it must be entered with /pin.
            if (plugin.getDataConfig().contains("players." + uuidStr + ".pin")) {
                plugin.sendMessage(player, "<red>PIN-код уже установлен!</red>");
                return true;
            }
            if (args.length != 1) {
                plugin.sendMessage(player, "<red>Использование: /setpin <пин-код></red>");
                return true;
            }
            String hashedPin = plugin.hash(args[0], player.getUniqueId());
            plugin.getDataConfig().set("players." + uuidStr + ".pin", hashedPin);
            plugin.saveDataConfig();
            // Runs whether or not the player was in needsPin; the removal is a no-op if they were
            // not.
            plugin.getNeedsPin().remove(player.getUniqueId());
            restorePlayer(player, plugin);
            return true;
        }

        if (command.getName().equalsIgnoreCase("pin")) {
            // Ignored silently unless checkOpStatus has put the player into needsPin.
            if (!plugin.getNeedsPin().contains(player.getUniqueId())) return true;
            if (args.length != 1) {
                plugin.sendMessage(player, "<red>Использование: /pin <пин-код></red>");
                return true;
            }
            // Checked with the same hash-and-compare scheme as the password; a missing PIN gives
            // null and fails.
            String savedPin = plugin.getDataConfig().getString("players." + uuidStr + ".pin");
            String inputPin = plugin.hash(args[0], player.getUniqueId());
            if (inputPin.equals(savedPin)) {
                plugin.getNeedsPin().remove(player.getUniqueId());
                restorePlayer(player, plugin);
            } else {
                plugin.sendTitle(player, "<red>Ошибка!</red>", "<gray>Неверный PIN-код</gray>");
            }
            return true;
        }
        // Any other command routed to this executor does nothing.
        return true;
    }

    /**
     * Both operator branches add the player to needsPin and differ only in the prompt. Only the
     * non-operator branch writes last_login and ip and restores the player, so this method never
     * records a session time for operators.
     */
    private void checkOpStatus(Player player, String uuidStr, String ip) {
        if (player.isOp()) {
            if (!plugin.getDataConfig().contains("players." + uuidStr + ".pin")) {
                plugin.getNeedsPin().add(player.getUniqueId());
                plugin.sendMessage(player, "<gradient:#f6d365:#fda085>[Защита OP]</gradient> <gray>Установите второй пароль:</gray> <white>/setpin <пин-код></white>");
            } else {
                plugin.getNeedsPin().add(player.getUniqueId());
                plugin.sendMessage(player, "<gradient:#f6d365:#fda085>[Защита OP]</gradient> <gray>Введите второй пароль:</gray> <white>/pin <пин-код></white>");
            }
        } else {
            plugin.getDataConfig().set("players." + uuidStr + ".last_login", System.currentTimeMillis());
            plugin.getDataConfig().set("players." + uuidStr + ".ip", ip);
            plugin.saveDataConfig();
            restorePlayer(player, plugin);
        }
    }

    // Общий метод возврата игрока в игру, используется и в Listener при входе по сессии
    public static void restorePlayer(Player player, UnrealAuth plugin) {
        UUID uuid = player.getUniqueId();
        String uuidStr = uuid.toString();

        // Clears the limbo blindness and returns fly speed from the limbo value of 0 to Bukkit's
        // default 0.1.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.setFlySpeed(0.1f);

        // Falls back to the current mode when none was saved. The name is upper-cased, so
        // "creative" becomes CREATIVE; an unknown name falls back to SURVIVAL.
        String modeName = plugin.getDataConfig().getString("players." + uuidStr + ".last_gamemode", player.getGameMode().name());
        GameMode originalMode;
        try { originalMode = GameMode.valueOf(modeName.toUpperCase()); } catch (IllegalArgumentException e) { originalMode = GameMode.SURVIVAL; }

        player.setGameMode(originalMode);
        // Limbo enabled flight, so survival and adventure must have it turned off; creative and
        // spectator keep theirs.
        if (originalMode == GameMode.SURVIVAL || originalMode == GameMode.ADVENTURE) {
            player.setAllowFlight(false);
            player.setFlying(false);
        }

        Location savedLoc = plugin.getDataConfig().getLocation("players." + uuidStr + ".last_loc");
        if (savedLoc != null) {
            // The teleport runs one tick later with the captured location. The entries are cleared
            // now, so the next limbo join saves a fresh location instead of reusing this one.
            Bukkit.getScheduler().runTaskLater(plugin, () -> player.teleport(savedLoc), 1L);
            plugin.getDataConfig().set("players." + uuidStr + ".last_loc", null);
            plugin.getDataConfig().set("players." + uuidStr + ".last_gamemode", null);
            plugin.saveDataConfig();
        }

        // Undoes the two-way hiding from onJoin, but only with players who pass isAuthenticated;
        // others stay hidden until they finish.
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (!onlinePlayer.equals(player) && plugin.isAuthenticated(onlinePlayer)) {
                onlinePlayer.showPlayer(plugin, player);
                player.showPlayer(plugin, onlinePlayer);
            }
        }
        // Сообщение о входе рассылается всем игрокам
        plugin.getServer().broadcast(MiniMessage.miniMessage().deserialize("<yellow>" + player.getName() + " присоединился к игре</yellow>"));
    }
}
