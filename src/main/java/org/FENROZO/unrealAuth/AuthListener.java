/*
 * Decides on join whether a player resumes a session or enters a limbo, runs an inventory captcha
 * there, and blocks most actions until authentication finishes. A registered player whose IP
 * matches and whose last_login is under 24 hours old is restored at once. Any other player has
 * their location and game mode saved, is made a spectator at the limbo location and hidden both
 * ways. Ten ticks later the captcha opens. The captchaTargets map marks a pending captcha;
 * clicking the right item moves the player into needsLogin, where the command executor takes over.
 * The remaining handlers cancel movement, chat, damage, interaction, drops and commands for
 * unauthenticated players, and quitting clears all three pending states.
 */
package org.FENROZO.unrealAuth;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class AuthListener implements Listener {

    private final UnrealAuth plugin;
    /**
     * One Random picks the target item, the filler colour and the target slot.
     */
    private final Random random = new Random();
    private final List<Material> targets = List.of(Material.EMERALD, Material.DIAMOND, Material.GOLD_INGOT, Material.APPLE, Material.NETHER_STAR);
    private final List<Material> fillers = List.of(Material.GRAY_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE);
    /**
     * Parallel to targets by index: openCaptchaGUI uses one index for both the item and the name
     * in the title, so order and length must match.
     */
    private final List<String> targetNames = List.of("ИЗУМРУД", "АЛМАЗ", "ЗОЛОТОЙ СЛИТОК", "ЯБЛОКО", "ЗВЕЗДУ НЕЗЕРА");

    public AuthListener(UnrealAuth plugin) { this.plugin = plugin; }

    // --- УМНЫЙ ВХОД ПО IP И ВРЕМЕНИ ---
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String uuidStr = uuid.toString();
        String ip = player.getAddress().getAddress().getHostAddress();

        // Hidden for every join; restorePlayer broadcasts its own join line once the player is let
        // in.
        event.joinMessage(null); // Скрываем стандартный вход

        // Если аккаунт уже зарегистрирован, проверяем, можно ли пустить без пароля
        if (plugin.getDataConfig().contains("players." + uuidStr + ".password")) {
            // With no recorded login the default 0 makes the elapsed time equal the current epoch
            // millis, far over 24 hours, so no session is resumed.
            long lastLogin = plugin.getDataConfig().getLong("players." + uuidStr + ".last_login", 0);
            String lastIp = plugin.getDataConfig().getString("players." + uuidStr + ".ip", "");

            // Если IP совпал И с прошлого входа прошло меньше 24 часов (86400000 мс)
            if (ip.equals(lastIp) && (System.currentTimeMillis() - lastLogin) < 86400000L) {
                plugin.sendMessage(player, "<gradient:#d4fc79:#96e6a1>Успешный вход по сохраненной сессии!</gradient>");
                AuthCommands.restorePlayer(player, plugin); // Мгновенно пускаем в игру!
                return;
            }
        }

        // Если сессия неактуальна, прячем в Лимбо и просим каптчу/пароль
        if (!plugin.getDataConfig().contains("players." + uuidStr + ".last_loc") || plugin.getDataConfig().get("players." + uuidStr + ".last_loc") == null) {
            plugin.getDataConfig().set("players." + uuidStr + ".last_gamemode", player.getGameMode().name());
            plugin.getDataConfig().set("players." + uuidStr + ".last_loc", player.getLocation());
            plugin.saveDataConfig();
        }

        // AIR marks a pending captcha before the GUI opens, so commands are already blocked and
        // clicks cancelled. It can never match a click, because air clicks return early.
        plugin.getCaptchaTargets().put(uuid, Material.AIR); // До каптчи тоже лимбо
        player.setGameMode(GameMode.SPECTATOR);
        player.setFlySpeed(0);
        player.teleport(plugin.getLimboLocation());

        // Hides the player from everyone online and everyone online from the player.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!onlinePlayer.equals(player)) {
                onlinePlayer.hidePlayer(plugin, player);
                player.hidePlayer(plugin, onlinePlayer);
            }
        }

        // After 10 ticks the spectator mode gives way to adventure with flight allowed and endless
        // blindness with the ambient and particle flags off, then the captcha opens.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            player.setGameMode(GameMode.ADVENTURE);
            player.setAllowFlight(true);
            player.setFlying(true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
            openCaptchaGUI(player);
        }, 10L);
    }

    private void openCaptchaGUI(Player player) {
        // One index chooses both the material and its display name.
        int targetIndex = random.nextInt(targets.size());
        Material targetMat = targets.get(targetIndex);
        // Overwrites the AIR placeholder or the previous target, so every reopen needs the newly
        // chosen item.
        plugin.getCaptchaTargets().put(player.getUniqueId(), targetMat);

        Component title = MiniMessage.miniMessage().deserialize("<dark_gray>Капча: Выбери <gradient:#f6d365:#fda085>" + targetNames.get(targetIndex) + "</gradient></dark_gray>");
        Inventory gui = Bukkit.createInventory(null, 27, title);

        Material fillerMat = fillers.get(random.nextInt(fillers.size()));
        ItemStack filler = new ItemStack(fillerMat);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.displayName(Component.text(" "));
        filler.setItemMeta(fillerMeta);
        // Fills all 27 slots, the chest's three rows, with the same filler stack.
        for (int i = 0; i < 27; i++) gui.setItem(i, filler);

        ItemStack target = new ItemStack(targetMat);
        ItemMeta targetMeta = target.getItemMeta();
        targetMeta.displayName(MiniMessage.miniMessage().deserialize("<green><bold>НАЖМИ МЕНЯ</bold></green>"));
        target.setItemMeta(targetMeta);

        // The target replaces the filler in one random slot from 0 to 26.
        gui.setItem(random.nextInt(27), target);
        player.openInventory(gui);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        if (!plugin.getCaptchaTargets().containsKey(uuid)) return;

        // Cancels every click, including clicks in the player's own inventory, while the captcha
        // is pending.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        Material expectedTarget = plugin.getCaptchaTargets().get(uuid);
        // A raw slot below 27 limits matches to the captcha chest. Removing the map entry before
        // closing keeps onInventoryClose from reopening it.
        if (clicked.getType() == expectedTarget && event.getRawSlot() < 27) {
            plugin.getCaptchaTargets().remove(uuid);
            player.closeInventory();
            startAuthProcess(player);
        } else if (fillers.contains(clicked.getType())) {
            plugin.sendTitle(player, "<red>Ошибка!</red>", "<gray>Выбран неверный предмет</gray>");
            player.closeInventory(); // Новую каптчу откроет onInventoryClose
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (plugin.getCaptchaTargets().containsKey(player.getUniqueId())) {
            // Any close while pending, including pressing Escape, reopens a new captcha 5 ticks
            // later.
            Bukkit.getScheduler().runTaskLater(plugin, () -> openCaptchaGUI(player), 5L);
        }
    }

    private void startAuthProcess(Player player) {
        String uuidStr = player.getUniqueId().toString();
        // Blindness and the allowed flight remain on until restorePlayer.
        plugin.getNeedsLogin().add(player.getUniqueId());
        player.setGameMode(GameMode.SPECTATOR);
        player.setFlySpeed(0);

        if (plugin.getDataConfig().contains("players." + uuidStr + ".password")) {
            plugin.sendTitle(player, "<gradient:#a1c4fd:#c2e9fb>Вход</gradient>", "<white>/login <пароль></white>");
        } else {
            plugin.sendTitle(player, "<gradient:#84fab0:#8fd3f4>Регистрация</gradient>", "<white>/register <пароль> <пароль></white>");
        }
    }

    // --- ЖЕСТКИЙ ЛИМБО (Запрещаем вообще всё, что не связано с логином) ---
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isAuthenticated(event.getPlayer())) {
            Location from = event.getFrom();
            Location to = event.getTo();
            // Only position is compared, so turning the head still works while walking is
            // cancelled.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
            plugin.sendMessage(event.getPlayer(), "<red>Сначала авторизуйтесь, чтобы писать в чат!</red>");
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && !plugin.isAuthenticated(player)) event.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.isAuthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (!plugin.isAuthenticated(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Takes the first word in lower case: "/LOGIN secret" gives "/login".
        String command = event.getMessage().split(" ")[0].toLowerCase();

        // During the captcha every command is cancelled, /login and /register included.
        if (plugin.getCaptchaTargets().containsKey(uuid)) { event.setCancelled(true); return; }

        if (plugin.getNeedsLogin().contains(uuid) || plugin.getNeedsPin().contains(uuid)) {
            // Only these four exact names pass; any other command or spelling is cancelled.
            if (!command.equals("/login") && !command.equals("/register") && !command.equals("/pin") && !command.equals("/setpin")) {
                event.setCancelled(true);
                plugin.sendMessage(player, "<red>Сначала завершите авторизацию!</red>");
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Checked before the sets below are cleared, because the result depends on that state.
        if (!plugin.isAuthenticated(player)) event.quitMessage(null); // Скрываем выход неавторизованных игроков
        UUID uuid = player.getUniqueId();
        // Dropping all three entries makes the next join start from the session check again.
        plugin.getNeedsLogin().remove(uuid);
        plugin.getNeedsPin().remove(uuid);
        plugin.getCaptchaTargets().remove(uuid);
    }
}
