package org.FENROZO.unrealAuth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.FENROZO.standin.StandInServer;
import org.FENROZO.standin.StandInServer.StandInPlayer;
import org.bukkit.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class UnrealAuthTest {
    @TempDir
    File dir;
    StandInServer server;
    UnrealAuth plugin;

    @BeforeEach
    void load() throws Exception {
        server = new StandInServer();
        // The StandInServer constructor installs itself as Bukkit's server, so static Bukkit calls
        // made by the plugin reach this instance.
        plugin = (UnrealAuth) server.load(getClass().getClassLoader(), dir);
    }

    private void ticks(int count) { for (int i = 0; i < count; i++) server.tick(); }
    private void run(String... lines) { for (String line : lines) server.run(line); }
    /**
     * Counts every line shown since this server started that contains the text, so assertions are
     * substring counts.
     */
    private long shown(String part) { return server.shown.stream().filter(l -> l.contains(part)).count(); }
    /**
     * Reads data.yml from disk, so it sees only saved data; the key is appended raw, so it needs a
     * leading dot, and an empty key returns the player's whole section.
     */
    private Object stored(String name, String key) { return YamlConfiguration.loadConfiguration(new File(dir, "plugins/UnrealAuth/data.yml")).get("players." + server.player(name).getUniqueId() + key); }

    private void click(StandInPlayer player, boolean target) {
        // Walks from slot 0 to the first item whose type matches the player's captcha target
        // (target true) or differs from it (target false).
        int slot = 0;
        while ((player.open.items[slot].getType() == plugin.getCaptchaTargets().get(player.getUniqueId())) != target) slot++;
        run("click " + player.getName() + " " + slot);
    }

    private StandInPlayer pastCaptcha(String name, String ip) {
        StandInPlayer player = server.join(name, ip);
        // Ten ticks after joining, the tests expect the captcha window to be open.
        ticks(10);
        click(player, true);
        return player;
    }

    private StandInPlayer registered(String name, String ip) {
        StandInPlayer player = pastCaptcha(name, ip);
        run("say " + name + " /register pw pw");
        return player;
    }

    @Test
    void start() {
        assertEquals(3, YamlConfiguration.loadConfiguration(new File(dir, "plugins/UnrealAuth/config.yml")).getInt("max-accounts-per-ip", 0));
        assertTrue(new File(dir, "plugins/UnrealAuth/data.yml").exists());
        assertEquals(Material.BARRIER, server.blocks.get("29000000,318,29000000"));
        for (String name : List.of("register", "login", "setpin", "pin", "auth")) assertNotNull(plugin.getCommand(name).getExecutor());
        assertEquals(1, shown("[UnrealAuth] UnrealAuth запущен!"));
    }

    @Test
    void joinSavesPlaceThenLimboThenCaptcha() {
        StandInPlayer bob = server.join("bob", "1.0.0.2");
        StandInPlayer ann = server.join("ann", "1.0.0.1");
        assertEquals("SURVIVAL", stored("ann", ".last_gamemode"));
        assertEquals(64.0, stored("ann", ".last_loc.y"));
        assertEquals(319, ann.getLocation().getY());
        assertTrue(bob.hidden.contains(ann));
        ticks(10);
        assertTrue(ann.effects.contains(PotionEffectType.BLINDNESS));
        assertEquals(1, shown("ann [inventory]: Капча"));
    }

    @Test
    void captchaFillerGivesOneNewCaptchaCloseReopensTargetPasses() {
        StandInPlayer ann = server.join("ann", "1.0.0.1");
        ticks(10);
        click(ann, false);
        assertEquals(1, shown("неверный предмет"));
        ticks(30);
        assertEquals(2, shown("[inventory]"));
        run("close ann");
        // Five ticks after closing, the captcha must be open again, or the click below would find
        // no window.
        ticks(5);
        click(ann, true);
        ticks(30);
        // Three windows are counted: the first, the replacement after the wrong click and the
        // reopened one; passing the captcha opens none.
        assertEquals(3, shown("[inventory]"));
        assertEquals(1, shown("[title]: Регистрация"));
    }

    @Test
    void registerSavesAccountAndLetsPlayerIn() {
        StandInPlayer bob = registered("bob", "1.0.0.2");
        StandInPlayer ann = registered("ann", "1.0.0.1");
        ticks(1);
        // The password is stored as plugin.hash of the password and the player's UUID.
        assertEquals(plugin.hash("pw", ann.getUniqueId()), stored("ann", ".password"));
        assertEquals("1.0.0.1", stored("ann", ".ip"));
        assertEquals(1, shown("ann [title]: Успешно!"));
        assertEquals(64, ann.getLocation().getY());
        assertFalse(bob.hidden.contains(ann) || ann.hidden.contains(bob));
        assertEquals(1, shown("bob: ann присоединился"));
    }

    @Test
    void registerRefusesMismatchRepeatAndIpLimit() {
        for (String name : List.of("a", "b", "c")) registered(name, "1.0.0.1");
        pastCaptcha("d", "1.0.0.1");
        run("say d /register p q", "say d /register p p", "say a /register p p");
        assertEquals(1, shown("d: Использование"));
        assertEquals(1, shown("d: Превышен лимит"));
        assertEquals(1, shown("a: Вы уже зарегистрированы"));
    }

    @Test
    void loginRefusesWrongPasswordAndLetsRightOneIn() {
        registered("ann", "1.0.0.1");
        run("quit ann");
        // Rejoining from a different IP means no session applies, so /login is required.
        StandInPlayer ann = pastCaptcha("ann", "1.0.0.9");
        run("say ann /login wrong");
        assertEquals(1, shown("Неверный пароль"));
        assertFalse(plugin.isAuthenticated(ann));
        run("say ann /login pw");
        assertTrue(plugin.isAuthenticated(ann));
    }

    @Test
    void sessionLetsSameIpInWithin24Hours() {
        StandInPlayer ann = registered("ann", "1.0.0.1");
        ann.setGameMode(GameMode.CREATIVE);
        run("quit ann", "join ann 1.0.0.1");
        ticks(10);
        assertEquals(1, shown("сохраненной сессии"));
        assertEquals(GameMode.CREATIVE, ann.getGameMode());
        // Only the first join's captcha was shown, because the session rejoin skipped it.
        assertEquals(1, shown("[inventory]"));
        run("quit ann");
        // Ages last_login by exactly 24 hours in the plugin's live config, not on disk, which ends
        // the session.
        plugin.getDataConfig().set("players." + ann.getUniqueId() + ".last_login", System.currentTimeMillis() - 86400000L);
        run("join ann 1.0.0.1");
        ticks(10);
        assertFalse(plugin.isAuthenticated(ann));
    }

    @Test
    void operatorSetsPinOnceThenMustEnterIt() {
        run("op ann");
        StandInPlayer ann = pastCaptcha("ann", "1.0.0.1");
        run("say ann /setpin 5555", "say ann /register pw pw", "say ann /setpin 1234", "say ann /setpin 5555", "quit ann");
        // A single refusal means the /setpin sent before /register set nothing, and 1234 was the
        // PIN that stuck.
        assertEquals(1, shown("PIN-код уже установлен"));
        pastCaptcha("ann", "1.0.0.1");
        run("say ann /login pw", "say ann /pin 0000");
        assertEquals(1, shown("Неверный PIN-код"));
        assertFalse(plugin.isAuthenticated(ann));
        run("say ann /pin 1234");
        assertTrue(plugin.isAuthenticated(ann));
    }

    @Test
    void limboBlocksAllButAuthCommands() {
        StandInPlayer ann = server.join("ann", "1.0.0.1");
        run("say ann /register pw pw");
        ticks(10);
        assertNull(stored("ann", ".password"));
        assertEquals(0, shown("Вы уже"));
        click(ann, true);
        run("move ann 1 2 3", "damage ann", "interact ann", "drop ann", "say ann hi", "say ann /auth");
        // move, damage, interact and drop are cancelled, while chat and /auth get their own
        // refusals.
        assertEquals(4, shown(" cancelled"));
        assertEquals(1, shown("писать в чат"));
        assertEquals(1, shown("завершите авторизацию"));
        run("say ann /register pw pw", "move ann 1 2 3");
        assertEquals(1, shown("move done"));
    }

    @Test
    void actionBarRemindsEvery40Ticks() {
        run("op ann");
        pastCaptcha("ann", "1.0.0.1");
        ticks(30);
        // pastCaptcha already ran 10 ticks, so the first reminder comes 41 ticks after join.
        assertEquals(0, shown("[action bar]"));
        ticks(1);
        assertEquals(1, shown("[action bar]: Регистрация"));
        run("say ann /register pw pw");
        ticks(40);
        assertEquals(1, shown("[action bar]: Безопасность OP"));
    }

    @Test
    void quitHidesUnauthorisedPlayerAndForgetsState() {
        registered("bob", "1.0.0.2");
        StandInPlayer ann = pastCaptcha("ann", "1.0.0.1");
        run("quit ann", "quit bob");
        // ann's quit message is removed, since a null message is not broadcast; bob's message
        // reaches the console.
        assertEquals(0, shown("ann left"));
        assertEquals(1, shown("bob left"));
        // After quitting, ann is no longer tracked as unauthorised, so isAuthenticated reports
        // true.
        assertTrue(plugin.isAuthenticated(ann));
    }

    @Test
    void authResetsPinOrAccountAndRefusesWrongArgumentsOrMissingOne() {
        run("op ann");
        registered("ann", "1.0.0.1");
        registered("bob", "1.0.0.2");
        // bob is not an operator, so his unregister changes nothing; the console then clears only
        // ann's PIN.
        run("say ann /setpin 1234", "say bob /auth unregister ann", "/auth resetpin ann");
        assertNotNull(stored("ann", ".password"));
        assertNull(stored("ann", ".pin"));
        run("say ann /auth unregister bob");
        assertNull(stored("bob", ""));
        run("/auth wipe ann", "/auth unregister nobody", "/auth resetpin nobody");
        assertEquals(1, shown("console: Использование: /auth"));
        assertEquals(1, shown("nobody нет аккаунта"));
        assertEquals(1, shown("nobody нет PIN-кода"));
    }
}
