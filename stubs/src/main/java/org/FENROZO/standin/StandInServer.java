// Заглушка сервера Paper: один мир, игроки, события и тики; main — консоль
package org.FENROZO.standin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, World {
    public final List<String> shown = new ArrayList<>();
    public final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, StandInPlayer> known = new HashMap<>();
    private final List<StandInPlayer> online = new ArrayList<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private JavaPlugin plugin;
    private long now;

    private final CommandSender console = new CommandSender() {
        public boolean isOp() { return true; }
        public void sendMessage(Component message) { show("console", message); }
    };

    private record Task(Runnable task, long at) implements BukkitTask {}

    public static class StandInInventory implements Inventory, InventoryView {
        public final ItemStack[] items;
        private final Component title;

        StandInInventory(int size, Component title) { items = new ItemStack[size]; this.title = title; }

        public void setItem(int index, ItemStack item) { items[index] = item; }

        @Override
        public String toString() {
            Map<Material, List<Integer>> slots = new TreeMap<>();
            for (int i = 0; i < items.length; i++) if (items[i] != null) slots.computeIfAbsent(items[i].getType(), m -> new ArrayList<>()).add(i);
            return plain(title) + " " + slots;
        }
    }

    public class StandInPlayer implements Player {
        private final String name;
        public final Set<Player> hidden = new HashSet<>();
        public final Set<PotionEffectType> effects = new HashSet<>();
        public StandInInventory open;
        InetSocketAddress address;
        boolean op;
        private GameMode gameMode = GameMode.SURVIVAL;
        private Location location = new Location(StandInServer.this, 0.5, 64, 0.5);
        private float flySpeed = 0.1f;
        private boolean allowFlight, flying;

        StandInPlayer(String name) { this.name = name; }

        public UUID getUniqueId() { return uuid(name); }
        public InetSocketAddress getAddress() { return address; }
        public String getName() { return name; }
        public boolean isOp() { return op; }
        public GameMode getGameMode() { return gameMode; }
        public void setGameMode(GameMode mode) { gameMode = mode; }
        /**
         * Any value is kept here, while Bukkit rejects speeds outside -1 to 1.
         */
        public void setFlySpeed(float value) { flySpeed = value; }
        public void setAllowFlight(boolean flight) { allowFlight = flight; }
        /**
         * Flying without allowFlight is silently ignored here, while Paper throws
         * IllegalArgumentException.
         */
        public void setFlying(boolean value) { flying = value && allowFlight; }
        public Location getLocation() { return location.clone(); }
        public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
        public void showPlayer(Plugin plugin, Player player) { hidden.remove(player); }
        public void hidePlayer(Plugin plugin, Player player) { hidden.add(player); }
        public void sendMessage(Component message) { show(name, message); }
        public void sendActionBar(Component message) { show(name + " [action bar]", message); }
        public void showTitle(Title title) { show(name + " [title]", title.title().append(Component.text(" / ")).append(title.subtitle())); }

        /**
         * No PlayerTeleportEvent fires here, unlike on Paper, and the teleport always succeeds.
         */
        public boolean teleport(Location location) {
            this.location = location.clone();
            return true;
        }

        /**
         * Only the type is kept; duration and amplifier are ignored, so effects never run out,
         * unlike on Paper.
         */
        public boolean addPotionEffect(PotionEffect effect) {
            effects.add(effect.getType());
            return true;
        }

        // Новое окно закрывает открытое, как на сервере
        public InventoryView openInventory(Inventory inventory) {
            closeInventory();
            // Unlike Paper, no InventoryOpenEvent fires here, so a listener cannot cancel the
            // window.
            open = (StandInInventory) inventory;
            print(name + " [inventory]: " + open);
            return open;
        }

        public void closeInventory() {
            if (open == null) return;
            open = null;
            fire(new InventoryCloseEvent(this));
        }

        String status() {
            return gameMode + " " + List.of(location.getX(), location.getY(), location.getZ()) + ", flying " + flying + " at " + flySpeed + ", effects " + effects
                    + ", sees " + online.stream().filter(p -> p != this && !hidden.contains(p)).map(Player::getName).toList();
        }
    }

    public StandInServer() { Bukkit.setServer(this); }

    public JavaPlugin load(ClassLoader loader, File root) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(description, new File(root, "plugins"));
        plugin.getLogger().setFilter(record -> {
            print("[" + description.get("name") + "] " + record.getMessage());
            return false;
        });
        plugin.onEnable();
        return plugin;
    }

    /**
     * Always gives the offline-mode UUID for a name, while a Paper server in online mode uses
     * account UUIDs.
     */
    static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    static String plain(Component message) { return PlainTextComponentSerializer.plainText().serialize(message); }

    public StandInPlayer player(String name) { return known.computeIfAbsent(name, n -> new StandInPlayer(n)); }

    void show(String who, Component message) { print(who + ": " + plain(message)); }

    void print(String line) {
        shown.add(line);
        System.out.println(line);
    }

    public List<World> getWorlds() { return List.of(this); }
    public BukkitScheduler getScheduler() { return this; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new StandInInventory(size, title); }
    public OfflinePlayer getOfflinePlayer(String name) { return () -> uuid(name); }
    public PluginManager getPluginManager() { return this; }
    public String getName() { return "world"; }
    public Block getBlockAt(Location l) { return type -> blocks.put((int) Math.floor(l.getX()) + "," + (int) Math.floor(l.getY()) + "," + (int) Math.floor(l.getZ()), type); }

    public int broadcast(Component message) {
        if (message == null) return 0;
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers non-public @EventHandler
        // methods declared in the listener class.
        for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(method, listener));
    }

    <T extends Event> T fire(T event) {
        // Handlers run in registration order whatever their priority, and ignoreCancelled is not
        // honoured, unlike Bukkit.
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (!handler.getKey().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getKey().invoke(handler.getValue(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception escapes to the caller here, while Bukkit logs it and goes
                // on with the other handlers.
                throw new RuntimeException(e);
            }
        }
        return event;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task scheduled = new Task(task, now + delay);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Each run schedules a fresh task, so the returned task covers only the first run, unlike
        // Bukkit's single repeating task.
        return runTaskLater(plugin, () -> { task.run(); runTaskTimer(plugin, task, period, period); }, delay);
    }

    public void tick() {
        now++;
        for (Task task : List.copyOf(tasks)) {
            if (task.at() > now) continue;
            tasks.remove(task);
            task.task().run();
        }
    }

    public StandInPlayer join(String name, String ip) {
        StandInPlayer player = player(name);
        player.address = new InetSocketAddress(ip, 25565);
        online.add(player);
        broadcast(fire(new PlayerJoinEvent(player, Component.text(name + " joined the game"))).joinMessage());
        return player;
    }

    void quit(StandInPlayer player) {
        PlayerQuitEvent event = fire(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
        online.remove(player);
        // The window is dropped without an InventoryCloseEvent, while Paper fires one for a player
        // who leaves with a window open.
        player.open = null;
        broadcast(event.quitMessage());
    }

    /**
     * Plain chat fires AsyncPlayerChatEvent on the calling thread here, not asynchronously as on
     * Paper.
     */
    void chat(StandInPlayer player, String line) {
        if (line.startsWith("/")) {
            if (!fire(new PlayerCommandPreprocessEvent(player, line)).isCancelled()) dispatch(player, line.substring(1));
        } else if (!fire(new AsyncPlayerChatEvent(player)).isCancelled()) {
            broadcast(Component.text("<" + player.getName() + "> " + line));
        }
    }

    void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) sender.sendMessage(Component.text("Unknown command"));
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Строка консоли; false — остановить сервер
    public boolean run(String line) {
        String[] words = line.trim().split(" ", 3);
        StandInPlayer player = words.length > 1 ? player(words[1]) : null;
        if (line.startsWith("/")) dispatch(console, line.substring(1));
        else if (words[0].equals("stop")) return false;
        else if (words[0].equals("join")) join(words[1], words[2]);
        else if (words[0].equals("op")) player.op = true;
        else if (!online.contains(player)) print("Not online: " + line);
        else switch (words[0]) {
            case "say" -> chat(player, words[2]);
            case "click" -> {
                int slot = Integer.parseInt(words[2]);
                fire(new InventoryClickEvent(player, player.open.items[slot], slot));
            }
            case "close" -> player.closeInventory();
            case "quit" -> quit(player);
            case "status" -> print(player.getName() + ": " + player.status());
            default -> {
                Event event = fire(switch (words[0]) {
                    case "move" -> {
                        double[] xyz = Arrays.stream(words[2].split(" ")).mapToDouble(Double::parseDouble).toArray();
                        yield new PlayerMoveEvent(player, player.getLocation(), new Location(this, xyz[0], xyz[1], xyz[2]));
                    }
                    case "damage" -> new EntityDamageEvent(player);
                    case "interact" -> new PlayerInteractEvent(player);
                    case "drop" -> new PlayerDropItemEvent(player);
                    default -> throw new IllegalArgumentException("unknown command " + words[0]);
                });
                print(player.getName() + ": " + words[0] + (event.isCancelled() ? " cancelled" : " done"));
                if (event instanceof PlayerMoveEvent move && !move.isCancelled()) player.teleport(move.getTo());
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, StandInServer.class.getClassLoader()), new File("."));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    if (!server.run(line)) return;
                } catch (RuntimeException e) {
                    server.print("Error: " + e);
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }
}
