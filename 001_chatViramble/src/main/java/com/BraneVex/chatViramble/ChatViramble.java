/*
 * Runs a Bukkit chat plugin that cancels normal chat and delivers each message itself as local or
 * global chat. It also handles private messages, staff chat, chat clearing, ignore lists, a
 * settings menu and selectable tags. onEnable builds the config and language files, opens a SQLite
 * database and loads every stored player setting into concurrent in-memory maps and sets, which
 * all handlers and commands then read and change directly. Changes are written back through a
 * single-threaded executor, so database writes happen one at a time in the order they were queued.
 * Per-player effects are dispatched through PlayerTasks, and public chat rendering is delegated to
 * ChatPresentation and SpigotMessages.
 */
package com.BraneVex.chatViramble;

import com.BraneVex.chatViramble.libs.kyori.adventure.text.Component;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as plugin, event listener, command executor and tab completer at once. registerCoreSystems
 * hooks this one instance into all of these roles, so every handler shares the same caches.
 */
public class ChatViramble extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Replaced wholesale by setupLang on enable and on reload. It is volatile so that async chat
     * and tasks calling getMsg on other threads see the new configuration rather than a stale
     * reference.
     */
    private volatile FileConfiguration lang;
    /**
     * Created first in onEnable. Every per-player action below goes through its run method,
     * sometimes with a second runnable (finishRecipient, unavailable) handed in alongside the
     * task.
     */
    private PlayerTasks playerTasks;
    private final ChatPresentation presentation = new ChatPresentation(this);
    /**
     * Starts as a lookup that yields null for every player, so chat works without Vault.
     * setupVaultHook swaps in the Vault Chat provider's prefix lookup when one is registered.
     */
    private Function<Player, String> vaultPrefix = player -> null;
    /**
     * Single SQLite connection opened in setupDatabase. After the initial load it is used only
     * from databaseExecutor tasks, and onDisable closes it only once those tasks have drained.
     */
    private Connection connection;
    /**
     * Has one worker thread, so queued writes run strictly in submission order and never overlap
     * on the shared connection. For example, toggling sounds off and then on again always ends
     * with the on state stored.
     */
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    // Кэш в оперативной памяти для мгновенного доступа
    private final Map<UUID, UUID> lastMsg = new ConcurrentHashMap<>();
    /**
     * Maps a player to the set of players whose public chat and private messages that player does
     * not receive. The inner sets are concurrent so commands and delivery tasks can use them at
     * the same time.
     */
    private final Map<UUID, Set<UUID>> ignored = new ConcurrentHashMap<>();
    /**
     * Holds the time of each sender's last accepted public message, in System.nanoTime units.
     * Entries are removed on quit.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Holds the tag's colored display text exactly as shown in the tags menu, not its config key.
     * That text is what chat prints and what openTagsMenu compares to mark the equipped tag.
     */
    private final Map<UUID, String> activeTags = new ConcurrentHashMap<>();
    /**
     * disabledSounds and disabledPMs store only players who opted out, so absence means enabled.
     * This matches the 1 defaults written for new database rows.
     */
    private final Set<UUID> disabledSounds = ConcurrentHashMap.newKeySet();
    private final Set<UUID> disabledPMs = ConcurrentHashMap.newKeySet();
    /**
     * Spy mode flag per player. Delivery also requires the chatviramble.spy permission at the
     * moment of use, so losing the permission silences spying without clearing this set.
     */
    private final Set<UUID> activeSpies = ConcurrentHashMap.newKeySet();
    /**
     * Tested with matches(), so the whole message must fit the pattern: any text, line breaks
     * included, then one character from the ASCII control range 0x00–0x1F or DEL (0x7F), then any
     * text.
     */
    private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile(".*[\\x00-\\x1F\\x7F].*", Pattern.DOTALL);

    /**
     * The order of these calls matters. Defaults must exist before setupLang reads the language
     * key, and the database caches are filled before registerCoreSystems lets events and commands
     * read them.
     */
    @Override
    public void onEnable() {
        playerTasks = new PlayerTasks(this);

        setupDefaultConfig();
        setupLang();
        
        setupDatabase();
        
        // Берём префиксы игроков из Vault, если он установлен
        setupVaultHook();
        
        registerCoreSystems();

        getLogger().info("======================================");
        getLogger().info("ChatViramble v" + getDescription().getVersion());
        // Keeps only what comes before the first "-" or ".build." in the Bukkit version string, so
        // a value shaped like <version>-<suffix> is logged as just <version>.
        String minecraftVersion = getServer().getBukkitVersion().split("(?:\\.build\\.|-)", 2)[0];
        getLogger().info("Server: " + getServer().getName() + " (Minecraft " + minecraftVersion + ")");
        getLogger().info("======================================");
    }

    /**
     * Stops accepting new writes, then waits up to 10 seconds for queued ones before closing the
     * connection, so a pending write never runs against a closed connection. On timeout or
     * interruption it returns and leaves the connection open.
     */
    @Override
    public void onDisable() {
        databaseExecutor.shutdown();
        try {
            if (!databaseExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().severe("Database writes did not finish before shutdown.");
                return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch, so code further up can still see
            // it.
            Thread.currentThread().interrupt();
            return;
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            getLogger().severe("Ошибка при закрытии БД: " + e.getMessage());
        }
    }

    /**
     * With copyDefaults enabled, saveConfig writes every missing key with its default and keeps
     * values already in config.yml. Reload calls this again after reloadConfig so defaults
     * reappear. Keys read elsewhere, such as settings.chat-cooldown-millis,
     * settings.mentions-enabled and settings.private-message-spy, are not added here and use the
     * fallbacks given where they are read.
     */
    private void setupDefaultConfig() {
        getConfig().options().copyDefaults(true);
        getConfig().addDefault("language", "ru"); 
        getConfig().addDefault("formats.local", "&8[&7L&8] {tag}&r{prefix}{player} &8» &f{message}");
        getConfig().addDefault("formats.global", "&8[&6G&8] {tag}&r{prefix}{player} &8» &e{message}");
        getConfig().addDefault("settings.local-radius", 100);
        getConfig().addDefault("settings.anti-caps", true);
        getConfig().addDefault("settings.auto-punctuation", true);
        
        getConfig().addDefault("settings.mention-title", true);
        getConfig().addDefault("settings.interactive-chat", true);
        getConfig().addDefault("settings.item-showcase", true);

        getConfig().addDefault("tags.survivor.display", "&8[&2Выживший&8]");
        getConfig().addDefault("tags.survivor.permission", "chatviramble.tag.survivor");
        getConfig().addDefault("tags.hunter.display", "&8[&cОхотник&8]");
        getConfig().addDefault("tags.hunter.permission", "chatviramble.tag.hunter");
        getConfig().addDefault("tags.veteran.display", "&8[&bВетеран&8]");
        getConfig().addDefault("tags.veteran.permission", "chatviramble.tag.veteran");
        getConfig().addDefault("tags.rich.display", "&8[&6Богач&8]");
        getConfig().addDefault("tags.rich.permission", "chatviramble.tag.rich");

        saveConfig();
    }

    /**
     * Each bundled language file is written only when it is absent, so edits made to an existing
     * file are never overwritten. Save failures are silently ignored, which leaves that file
     * missing on that run.
     */
    private void setupLang() {
        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) langDir.mkdirs();

        File ruFile = new File(langDir, "ru.yml");
        if (!ruFile.exists()) {
            YamlConfiguration ruConfig = new YamlConfiguration();
            ruConfig.set("formats.spy-prefix", "&8[&4SPY&8] &r"); // Префикс для шпиона
            ruConfig.set("formats.msg-spy", "&8[&cMSG-SPY&8] &d%sender% &8-> &d%target%&8: &7%message%");
            ruConfig.set("formats.hover-text", "&eНажмите, чтобы написать ЛС\n&7Отправитель: &f%player%");
            ruConfig.set("formats.item-showcase", "&8[&b%item% &ex%amount%&8]");
            
            ruConfig.set("events.join", "&7[&a+&7] &f%player%");
            ruConfig.set("events.quit", "&7[&c-&7] &f%player%");
            ruConfig.set("events.first-join", "&dДобро пожаловать на сервер, &f%player%&d! Он наш &e#%joincount% &dигрок!");
            ruConfig.set("alerts.no-one-heard", "&cВас никто не услышал...");
            
            ruConfig.set("titles.spam-top", "&cНе спамьте!");
            ruConfig.set("titles.spam-sub", "&7Подождите немного перед отправкой");
            ruConfig.set("titles.mentioned", "&eВас упомянул &f%player%");
            
            ruConfig.set("commands.ignore-added", "&aИгрок &f%player% &aдобавлен в ЧС.");
            ruConfig.set("commands.ignore-removed", "&eИгрок &f%player% &eудален из ЧС.");
            ruConfig.set("commands.msg-format-self", "&8[&dЯ &8-> &f%target%&8] &7%message%");
            ruConfig.set("commands.msg-format-target", "&8[&f%sender% &8-> &dМне&8] &7%message%");
            ruConfig.set("commands.spy-enabled", "&aРежим прослушки ВКЛЮЧЕН.");
            ruConfig.set("commands.spy-disabled", "&cРежим прослушки ВЫКЛЮЧЕН.");
            ruConfig.set("commands.clearchat", "&aЧат был очищен администратором &f%player%&a.");
            ruConfig.set("commands.staff-format", "&8[&cStaff&8] &7%player% &8» &f%message%");
            ruConfig.set("commands.usage-sc", "&cИспользование: /sc <сообщение>");
            ruConfig.set("commands.usage-ignore", "&cИспользование: /ignore <ник>");
            ruConfig.set("commands.usage-msg", "&cИспользование: /msg <ник> <сообщение>");
            ruConfig.set("commands.usage-reply", "&cИспользование: /reply <сообщение>");
            
            ruConfig.set("gui.title", "&3Настройки Чата");
            ruConfig.set("gui.tags.title", "&3Выбор Титула");
            
            ruConfig.set("gui.tags.name", "&eМои Титулы");
            ruConfig.set("gui.tags.lore", "&7Нажмите, чтобы выбрать\n&7уникальный тег для чата!");
            ruConfig.set("gui.tags.unlocked", "&aДоступно! Нажмите, чтобы надеть.");
            ruConfig.set("gui.tags.locked", "&cНедоступно. Нет прав.");
            ruConfig.set("gui.tags.equipped", "&e[Выбрано сейчас]");
            
            ruConfig.set("gui.sounds.name", "&eЗвуки Чата");
            ruConfig.set("gui.sounds.on", "&aВключены");
            ruConfig.set("gui.sounds.off", "&cВыключены");
            ruConfig.set("gui.pms.name", "&eЛичные Сообщения");
            ruConfig.set("gui.pms.on", "&aРазрешены");
            ruConfig.set("gui.pms.off", "&cЗапрещены");
            ruConfig.set("gui.status", "&7Состояние: %status%");
            
            ruConfig.set("errors.no-permission", "&cУ вас нет прав для этого действия.");
            ruConfig.set("errors.only-players", "&cЭта команда только для игроков.");
            ruConfig.set("errors.player-not-found", "&cИгрок не найден или не в сети.");
            ruConfig.set("errors.cannot-ignore-self", "&cВы не можете игнорировать самого себя!");
            ruConfig.set("errors.no-reply", "&cВам некому отвечать.");
            ruConfig.set("errors.player-offline", "&cЭтот игрок вышел с сервера.");
            ruConfig.set("errors.pms-disabled", "&cУ этого игрока отключены личные сообщения.");
            ruConfig.set("errors.message-too-long", "&cВаше сообщение слишком длинное (макс. 256)!");
            ruConfig.set("errors.illegal-characters", "&cВ сообщении найдены запрещенные символы!");
            try { ruConfig.save(ruFile); } catch (Exception ignored) {}
        }

        File enFile = new File(langDir, "en.yml");
        if (!enFile.exists()) {
            YamlConfiguration enConfig = new YamlConfiguration();
            enConfig.set("formats.spy-prefix", "&8[&4SPY&8] &r");
            enConfig.set("formats.msg-spy", "&8[&cMSG-SPY&8] &d%sender% &8-> &d%target%&8: &7%message%");
            enConfig.set("formats.hover-text", "&eClick to message\n&7Sender: &f%player%");
            enConfig.set("formats.item-showcase", "&8[&b%item% &ex%amount%&8]");
            
            enConfig.set("events.join", "&7[&a+&7] &f%player%");
            enConfig.set("events.quit", "&7[&c-&7] &f%player%");
            enConfig.set("events.first-join", "&dWelcome to the server, &f%player%&d! They are our &e#%joincount% &dplayer!");
            enConfig.set("alerts.no-one-heard", "&cNo one heard you...");
            
            enConfig.set("titles.spam-top", "&cDon't spam!");
            enConfig.set("titles.spam-sub", "&7Wait a moment before messaging");
            enConfig.set("titles.mentioned", "&eYou were mentioned by &f%player%");
            
            enConfig.set("commands.ignore-added", "&aPlayer &f%player% &aadded to ignore list.");
            enConfig.set("commands.ignore-removed", "&ePlayer &f%player% &eremoved from ignore list.");
            enConfig.set("commands.msg-format-self", "&8[&dMe &8-> &f%target%&8] &7%message%");
            enConfig.set("commands.msg-format-target", "&8[&f%sender% &8-> &dMe&8] &7%message%");
            enConfig.set("commands.spy-enabled", "&aAdmin chat spy ENABLED.");
            enConfig.set("commands.spy-disabled", "&cAdmin chat spy DISABLED.");
            enConfig.set("commands.clearchat", "&aChat was cleared by &f%player%&a.");
            enConfig.set("commands.staff-format", "&8[&cStaff&8] &7%player% &8» &f%message%");
            enConfig.set("commands.usage-sc", "&cUsage: /sc <message>");
            enConfig.set("commands.usage-ignore", "&cUsage: /ignore <player>");
            enConfig.set("commands.usage-msg", "&cUsage: /msg <player> <message>");
            enConfig.set("commands.usage-reply", "&cUsage: /reply <message>");
            
            enConfig.set("gui.title", "&3Chat Settings");
            enConfig.set("gui.tags.title", "&3Select Title");
            
            enConfig.set("gui.tags.name", "&eMy Titles");
            enConfig.set("gui.tags.lore", "&7Click to select\n&7a unique chat tag!");
            enConfig.set("gui.tags.unlocked", "&aUnlocked! Click to equip.");
            enConfig.set("gui.tags.locked", "&cLocked. No permission.");
            enConfig.set("gui.tags.equipped", "&e[Equipped]");
            
            enConfig.set("gui.sounds.name", "&eChat Sounds");
            enConfig.set("gui.sounds.on", "&aEnabled");
            enConfig.set("gui.sounds.off", "&cDisabled");
            enConfig.set("gui.pms.name", "&ePrivate Messages");
            enConfig.set("gui.pms.on", "&aAllowed");
            enConfig.set("gui.pms.off", "&cBlocked");
            enConfig.set("gui.status", "&7Status: %status%");
            
            enConfig.set("errors.no-permission", "&cNo permission.");
            enConfig.set("errors.only-players", "&cOnly players can use this.");
            enConfig.set("errors.player-not-found", "&cPlayer not found.");
            enConfig.set("errors.cannot-ignore-self", "&cYou cannot ignore yourself!");
            enConfig.set("errors.no-reply", "&cNobody to reply to.");
            enConfig.set("errors.player-offline", "&cPlayer is offline.");
            enConfig.set("errors.pms-disabled", "&cPlayer has disabled PMs.");
            enConfig.set("errors.message-too-long", "&cMessage is too long (max 256)!");
            enConfig.set("errors.illegal-characters", "&cMessage contains illegal characters!");
            try { enConfig.save(enFile); } catch (Exception ignored) {}
        }

        // Falls back to en.yml when the configured language has no file. For example, language: de
        // without lang/de.yml loads English.
        String currentLanguage = getConfig().getString("language", "ru");
        File selectedLangFile = new File(getDataFolder(), "lang/" + currentLanguage + ".yml");
        if (!selectedLangFile.exists()) selectedLangFile = enFile;
        lang = YamlConfiguration.loadConfiguration(selectedLangFile);
    }

    /**
     * Returns a readable placeholder instead of null for a missing key, so callers can always
     * chain replace on the result. It also converts & color codes into section-sign codes.
     */
    public String getMsg(String path) {
        if (lang == null) return ChatColor.RED + "Lang is missing: " + path;
        String text = lang.getString(path, "Missing path: " + path);
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Every command is routed to onCommand, which branches on command.getName(), so aliases of a
     * command land on the same branch.
     */
    private void registerCoreSystems() {
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("chat").setExecutor(this);
        getCommand("spy").setExecutor(this);
        getCommand("sc").setExecutor(this);
        getCommand("cc").setExecutor(this);
        getCommand("msg").setExecutor(this);
        getCommand("msg").setTabCompleter(this);
        getCommand("reply").setExecutor(this);
        getCommand("ignore").setExecutor(this);
        getCommand("ignore").setTabCompleter(this);
        getCommand("chatviramble").setExecutor(this);
        getCommand("chatviramble").setTabCompleter(this);
    }

    /**
     * The prefix lookup is bound once at enable. A Chat provider registered or removed later is
     * not picked up until the next enable.
     */
    private void setupVaultHook() {
        if (getServer().getPluginManager().isPluginEnabled("Vault")) {
            RegisteredServiceProvider<Chat> rsp = getServer().getServicesManager().getRegistration(Chat.class);
            if (rsp != null) {
                vaultPrefix = rsp.getProvider()::getPlayerPrefix;
            }
        }
    }

    /**
     * Creates the file if needed, opens it through the SQLite JDBC driver and prepares both
     * tables. Each ALTER TABLE adds a column only when it is absent; SQLite rejects adding an
     * existing column, and that error is ignored. On a fresh file the first ALTER fails because
     * CREATE TABLE already has spy_enabled, and the second adds active_tag with default ''. Any
     * other failure is logged and the caches stay empty, leaving every player at default settings.
     */
    private void setupDatabase() {
        try {
            File dbFile = new File(getDataFolder(), "database.db");
            if (!dbFile.exists()) dbFile.createNewFile();
            String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            connection = DriverManager.getConnection(jdbcUrl);
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS user_settings (uuid TEXT PRIMARY KEY, sounds_enabled INTEGER, pms_enabled INTEGER, spy_enabled INTEGER DEFAULT 0)");
                try { statement.execute("ALTER TABLE user_settings ADD COLUMN spy_enabled INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
                try { statement.execute("ALTER TABLE user_settings ADD COLUMN active_tag TEXT DEFAULT ''"); } catch (SQLException ignored) {}
                statement.execute("CREATE TABLE IF NOT EXISTS ignored_players (uuid TEXT, ignored_uuid TEXT)");
            }
            loadDatabaseToCache();
        } catch (Exception e) {
            getLogger().severe("Сбой при инициализации SQLite: " + e.getMessage());
        }
    }

    /**
     * Copies every stored row into the caches on the enabling thread, before any events are
     * registered. A sounds_enabled or pms_enabled of 0 marks the player opted out, a spy_enabled
     * of 1 turns spying on, and an empty or null active_tag means no tag. A SQL error silently
     * stops that table's load and keeps the rows already read.
     */
    private void loadDatabaseToCache() {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM user_settings")) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                if (rs.getInt("sounds_enabled") == 0) disabledSounds.add(uuid);
                if (rs.getInt("pms_enabled") == 0) disabledPMs.add(uuid);
                if (rs.getInt("spy_enabled") == 1) activeSpies.add(uuid);
                String tag = rs.getString("active_tag");
                if (tag != null && !tag.isEmpty()) activeTags.put(uuid, tag);
            }
        } catch (SQLException ignored) {}

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM ignored_players")) {
            while (rs.next()) {
                UUID userUuid = UUID.fromString(rs.getString("uuid"));
                UUID ignoredUuid = UUID.fromString(rs.getString("ignored_uuid"));
                // computeIfAbsent creates the concurrent inner set on first use, so several rows
                // for one user gather into one set.
                ignored.computeIfAbsent(userUuid, k -> ConcurrentHashMap.newKeySet()).add(ignoredUuid);
            }
        } catch (SQLException ignored) {}
    }

    /**
     * Queued on databaseExecutor. The insert makes sure a row exists, with both flags on and spy
     * off, and leaves an existing row untouched. The update then sets the one requested column.
     * The column name is concatenated into the SQL, and the shown callers pass only
     * sounds_enabled, pms_enabled or spy_enabled.
     */
    private void saveBooleanSettingAsync(UUID uuid, String column, boolean value) {
        databaseExecutor.execute(() -> {
            String query = "INSERT INTO user_settings (uuid, sounds_enabled, pms_enabled, spy_enabled) VALUES (?, 1, 1, 0) ON CONFLICT(uuid) DO NOTHING";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
                try (PreparedStatement update = connection.prepareStatement("UPDATE user_settings SET " + column + " = ? WHERE uuid = ?")) {
                    update.setInt(1, value ? 1 : 0);
                    update.setString(2, uuid.toString());
                    update.executeUpdate();
                }
            } catch (SQLException e) {
                getLogger().warning("Failed to save setting: " + e.getMessage());
            }
        });
    }

    /**
     * Upsert that creates a row with default flags when needed and otherwise overwrites only
     * active_tag. An empty tag is what loadDatabaseToCache reads back as no tag. Errors are
     * dropped.
     */
    private void saveActiveTagAsync(UUID uuid, String tag) {
        databaseExecutor.execute(() -> {
            String query = "INSERT INTO user_settings (uuid, sounds_enabled, pms_enabled, spy_enabled, active_tag) VALUES (?, 1, 1, 0, ?) ON CONFLICT(uuid) DO UPDATE SET active_tag = excluded.active_tag";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, uuid.toString()); ps.setString(2, tag); ps.executeUpdate();
            } catch (SQLException ignored) {}
        });
    }

    /**
     * Mirrors one add or remove on the ignore table. The caller has already changed the cache, so
     * this only makes the change survive a restart.
     */
    private void updateIgnoreListAsync(UUID user, UUID target, boolean isAdding) {
        databaseExecutor.execute(() -> {
            String query = isAdding ? "INSERT INTO ignored_players (uuid, ignored_uuid) VALUES (?, ?)" : "DELETE FROM ignored_players WHERE uuid = ? AND ignored_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, user.toString()); ps.setString(2, target.toString()); ps.executeUpdate();
            } catch (SQLException ignored) {}
        });
    }

    /**
     * Holders of chatviramble.silent join with no broadcast at all, even on their first join. A
     * first join shows the first-join message, with %joincount% taken from the number of offline
     * players the server knows, and plays a level-up sound to every online player through that
     * player's own task.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("chatviramble.silent")) {
            event.setJoinMessage(null);
            return;
        }

        if (!player.hasPlayedBefore()) {
            int joinCount = Bukkit.getOfflinePlayers().length;
            String msg = getMsg("events.first-join").replace("%player%", player.getName()).replace("%joincount%", String.valueOf(joinCount));
            event.setJoinMessage(msg);
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                playerTasks.run(p, () -> p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 0.5f));
            }
        } else {
            event.setJoinMessage(getMsg("events.join").replace("%player%", player.getName()));
        }
    }

    /**
     * Drops the short-lived session state, so the reply target and spam timer start fresh on
     * rejoin. Ignore lists and settings stay cached because they belong to the UUID and are
     * persisted.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        cooldowns.remove(uuid);
        lastMsg.remove(uuid);
        if (player.hasPermission("chatviramble.silent")) event.setQuitMessage(null);
        else event.setQuitMessage(getMsg("events.quit").replace("%player%", player.getName()));
    }

    /**
     * Runs at the highest priority and skips chat that other plugins have already cancelled. It
     * then cancels the event so the server's own broadcast never happens and this plugin does the
     * delivery. The recipient set is copied before the handler returns, and processing continues
     * on the sender's task.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        event.setCancelled(true);
        Player sender = event.getPlayer();
        String message = event.getMessage();
        Set<Player> recipients = new HashSet<>(event.getRecipients());
        playerTasks.run(sender, () -> processChat(sender, message, recipients));
    }

    /**
     * Validates, rate-limits and formats one message, then fans it out to recipients. Checks run
     * in this order: sender still online, control characters, length over 256, leading ! for
     * global chat, blank text, cooldown. A rejected message never touches the cooldown; an
     * accepted one resets it.
     */
    private void processChat(Player sender, String message, Set<Player> recipients) {
        if (!sender.isOnline()) return;
        if (ILLEGAL_CHARS_PATTERN.matcher(message).matches()) {
            sender.sendMessage(getMsg("errors.illegal-characters"));
            return;
        }
        if (message.length() > 256) {
            sender.sendMessage(getMsg("errors.message-too-long"));
            return;
        }
        boolean isGlobal = message.startsWith("!");
        // Strips the marker and surrounding spaces, so "! hi " becomes global "hi". A bare "!" is
        // dropped as blank without any reply.
        if (isGlobal) message = message.substring(1).trim();
        if (message.isBlank()) return;

        // Compared in nanoseconds. With the default 2000 ms, a message 1.5 s after the last
        // accepted one is refused with the spam title, while one after 2.1 s passes and becomes
        // the new reference time. A cooldown of 0 or less turns the check off.
        long cooldown = getConfig().getLong("settings.chat-cooldown-millis", 2000L);
        if (cooldown > 0 && !sender.hasPermission("chatviramble.bypass.spam")) {
            UUID senderId = sender.getUniqueId();
            long now = System.nanoTime();
            Long previous = cooldowns.get(senderId);
            if (previous != null && now - previous < TimeUnit.MILLISECONDS.toNanos(cooldown)) {
                sender.sendTitle(getMsg("titles.spam-top"), getMsg("titles.spam-sub"), 10, 40, 10);
                return;
            }
            cooldowns.put(senderId, now);
        }

        // Replaces every [item] with the formatted name and count of the main-hand item; an empty
        // hand leaves the text unchanged. The custom display name is used when set, otherwise the
        // material name such as DIAMOND_SWORD.
        if (getConfig().getBoolean("settings.item-showcase", true) && message.contains("[item]")) {
            try {
                ItemStack handItem = sender.getInventory().getItemInMainHand();
                if (handItem != null && handItem.getType() != Material.AIR) {
                    String itemName = handItem.hasItemMeta() && handItem.getItemMeta().hasDisplayName() ? handItem.getItemMeta().getDisplayName() : handItem.getType().name();
                    String formatItem = getMsg("formats.item-showcase").replace("%item%", itemName).replace("%amount%", String.valueOf(handItem.getAmount()));
                    message = message.replace("[item]", formatItem);
                }
            } catch (Exception ignored) {}
        }

        // Without chatviramble.color, every colour code is removed with its letter, and any other
        // section sign too, so such a player's showcase loses its colours and DIAMOND_SWORD x2
        // shows as [DIAMOND_SWORD x2]. With the permission, & codes typed by the player become
        // colors.
        message = applyFormattingRules(message);
        if (!sender.hasPermission("chatviramble.color")) message = ChatColor.stripColor(message).replace("§", "");
        else message = ChatColor.translateAlternateColorCodes('&', message);

        // Prefix, tag and format are resolved once here, on the sender's task, so every recipient
        // renders from the same values.
        String prefix = presentation.prefix(sender, vaultPrefix.apply(sender));
        String tag = activeTags.getOrDefault(sender.getUniqueId(), "");
        String formattedTag = tag.isEmpty() ? "" : tag + " ";
        ChatPresentation.Format format = presentation.prepare(sender, isGlobal ? "global" : "local");
        double radius = getConfig().getDouble("settings.local-radius", 100.0);
        // The radius is squared here so delivery can compare against distanceSquared without a
        // square root; 100 blocks becomes 10000.
        PublicChat chat = new PublicChat(
            sender.getUniqueId(), sender.getName(), sender.getLocation(), isGlobal,
            radius * radius, format, formattedTag, prefix, message,
            getConfig().getBoolean("settings.interactive-chat", true),
            getConfig().getBoolean("settings.mentions-enabled", true)
        );
        // heardBySomeone is set by any recipient task whose delivery counts as heard. pending
        // starts at recipients + 1, and the extra unit is released by the direct call after the
        // loop, so finishChat cannot be scheduled before every recipient task has been handed out.
        // With 3 recipients the count starts at 4 and reaches 0 only after all three tasks and
        // that final call have run.
        AtomicBoolean heardBySomeone = new AtomicBoolean();
        AtomicInteger pending = new AtomicInteger(recipients.size() + 1);
        Runnable finishRecipient = () -> {
            // Only the decrement that reaches exactly zero schedules finishChat, back on the
            // sender's task, so it runs once per message.
            if (pending.decrementAndGet() == 0) playerTasks.run(sender, () -> finishChat(sender, isGlobal, heardBySomeone.get()));
        };
        for (Player recipient : recipients) {
            // finishRecipient sits in a finally, so an exception during delivery still releases
            // the count. The same runnable is also handed to run as its second argument.
            playerTasks.run(recipient, () -> {
                try {
                    if (deliverChat(recipient, chat)) heardBySomeone.set(true);
                } finally {
                    finishRecipient.run();
                }
            }, finishRecipient);
        }
        finishRecipient.run();
    }

    /**
     * Immutable bundle of everything recipients need, built once per message so recipient tasks
     * read no sender state. radiusSquared is already squared, and tag already carries its trailing
     * space.
     */
    private record PublicChat(UUID senderId, String senderName, Location origin, boolean global,
                              double radiusSquared, ChatPresentation.Format format, String tag,
                              String prefix, String message, boolean interactive, boolean mentionsEnabled) {}

    /**
     * Delivers to one recipient and returns whether that recipient counts as having heard the
     * message. Offline recipients and those ignoring the sender are skipped. For global chat
     * everyone sees the message normally; for local chat, only players in the sender's world
     * within the radius do. Out-of-range players see it only as spies, with the spy prefix and no
     * sound. Only a recipient who is neither the sender nor a spy returns true, so only such a
     * recipient prevents the no-one-heard alert.
     */
    private boolean deliverChat(Player recipient, PublicChat chat) {
        UUID recipientId = recipient.getUniqueId();
        if (!recipient.isOnline() || ignored.getOrDefault(recipientId, Set.of()).contains(chat.senderId())) return false;
        Location position = recipient.getLocation();
        // The world check comes first and short-circuits, because Location.distanceSquared throws
        // when the two locations are in different worlds.
        boolean local = position.getWorld().equals(chat.origin().getWorld()) && position.distanceSquared(chat.origin()) <= chat.radiusSquared();
        boolean canSee = chat.global() || local;
        boolean spy = !canSee && activeSpies.contains(recipientId) && recipient.hasPermission("chatviramble.spy");
        if (!canSee && !spy) return false;

        boolean self = recipientId.equals(chat.senderId());
        // A player never counts as mentioning themselves. A mentioned player gets the chime unless
        // sounds are off, a particle over the head regardless of that setting, and an optional
        // title. Other recipients, except the sender and spies, get a quieter pickup sound.
        boolean mentioned = chat.mentionsEnabled() && !self && ChatPresentation.mentions(chat.message(), recipient.getName());
        if (mentioned) {
            if (!disabledSounds.contains(recipientId)) recipient.playSound(position, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
            position.getWorld().spawnParticle(happyParticle(), position.clone().add(0, 2.2, 0), 5);
            if (getConfig().getBoolean("settings.mention-title", true)) recipient.sendTitle("", getMsg("titles.mentioned").replace("%player%", chat.senderName()), 10, 40, 10);
        } else if (!self && !spy && !disabledSounds.contains(recipientId)) {
            recipient.playSound(position, Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.5f);
        }

        Component rendered = presentation.render(
            chat.senderName(), recipient, chat.format(), chat.tag(), chat.message(), chat.prefix(), chat.interactive()
        );
        // Spies get the spy prefix in front of the rendered line, so overheard chat is told apart
        // from chat in range.
        if (spy) rendered = ChatPresentation.legacy(getMsg("formats.spy-prefix")).append(rendered);
        SpigotMessages.sendChat(recipient, rendered);
        return !self && !spy;
    }

    /**
     * Runs once per message after every delivery has finished. A local message nobody heard shows
     * the action-bar alert and plays a low bass note. Otherwise particles rise over the sender:
     * three clouds for global chat or two notes for local chat.
     */
    private void finishChat(Player sender, boolean isGlobal, boolean heardBySomeone) {
        if (!sender.isOnline()) return;
        if (!isGlobal && !heardBySomeone) {
            SpigotMessages.sendActionBar(sender, getMsg("alerts.no-one-heard"));
            if (!disabledSounds.contains(sender.getUniqueId())) sender.playSound(sender.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
        } else {
            Location headLoc = sender.getLocation().add(0, 2.2, 0);
            headLoc.getWorld().spawnParticle(isGlobal ? Particle.CLOUD : Particle.NOTE, headLoc, isGlobal ? 3 : 2);
        }
    }

    /**
     * Returns whichever of the two enum names the running server's Particle defines. valueOf
     * throws IllegalArgumentException for an unknown name, which moves on to the second name.
     */
    private Particle happyParticle() {
        try { return Particle.valueOf("HAPPY_VILLAGER"); }
        catch (IllegalArgumentException ex) { return Particle.valueOf("VILLAGER_HAPPY"); }
    }

    /**
     * Looks the method up by name on InventoryView and invokes it, so the call is bound at run
     * time instead of against a compiled signature; callers cast the result. Any reflective
     * failure becomes an IllegalStateException, which propagates out of the calling event handler.
     */
    private Object inventoryViewValue(Object view, String method) {
        try { return InventoryView.class.getMethod(method).invoke(view); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Unable to access inventory view: " + method, e); }
    }

    /**
     * Auto-punctuation runs first on messages longer than two characters: it capitalizes the first
     * letter and appends a period unless the text ends in . ! ? ( or ). Anti-caps then lowercases
     * messages over four characters whose uppercase share exceeds 60%, recapitalizing the first
     * letter if auto-punctuation is on. For example, HELLO THERE becomes HELLO THERE. (10 of 12
     * characters uppercase, about 83%) and then Hello there.
     */
    private String applyFormattingRules(String msg) {
        if (getConfig().getBoolean("settings.auto-punctuation", true) && msg.length() > 2) {
            msg = msg.substring(0, 1).toUpperCase() + msg.substring(1);
            char lastChar = msg.charAt(msg.length() - 1);
            if (lastChar != '.' && lastChar != '!' && lastChar != '?' && lastChar != ')' && lastChar != '(') msg = msg + "."; 
        }
        if (getConfig().getBoolean("settings.anti-caps", true) && msg.length() > 4) {
            int upperCount = 0;
            for (char c : msg.toCharArray()) if (Character.isUpperCase(c)) upperCount++;
            if ((double) upperCount / msg.length() > 0.60) {
                msg = msg.toLowerCase();
                if (getConfig().getBoolean("settings.auto-punctuation", true)) msg = msg.substring(0, 1).toUpperCase() + msg.substring(1);
            }
        }
        return msg;
    }

    /**
     * Builds a 27-slot menu with sounds in slot 11, tags in slot 13 and private messages in slot
     * 15. onInventoryClick depends on these slot numbers and on the title matching gui.title. Each
     * status line reflects the current cache, and the menu is rebuilt after every toggle to show
     * the new state.
     */
    private void openChatMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, getMsg("gui.title"));
        UUID uuid = player.getUniqueId();

        boolean noSounds = disabledSounds.contains(uuid);
        ItemStack soundItem = new ItemBuilder(noSounds ? Material.RED_DYE : Material.LIME_DYE)
                .setName(getMsg("gui.sounds.name"))
                .addLoreLine(getMsg("gui.status").replace("%status%", noSounds ? getMsg("gui.sounds.off") : getMsg("gui.sounds.on"))).build();

        ItemStack tagsItem = new ItemBuilder(Material.NAME_TAG)
                .setName(getMsg("gui.tags.name"))
                .setLore(Arrays.asList(getMsg("gui.tags.lore").split("\n"))).build();

        boolean noPMs = disabledPMs.contains(uuid);
        ItemStack pmItem = new ItemBuilder(noPMs ? Material.BARRIER : Material.WRITABLE_BOOK)
                .setName(getMsg("gui.pms.name"))
                .addLoreLine(getMsg("gui.status").replace("%status%", noPMs ? getMsg("gui.pms.off") : getMsg("gui.pms.on"))).build();

        inventory.setItem(11, soundItem);
        inventory.setItem(13, tagsItem);
        inventory.setItem(15, pmItem);
        player.openInventory(inventory);
    }

    /**
     * Lists up to 27 configured tags in slots 0–26, in config order, plus a clear button in slot
     * 31. A pane is lime when its colored display equals the stored tag, light blue when the
     * player has its permission, and red otherwise. onInventoryClick refuses red panes by material
     * and otherwise equips the pane's display name.
     */
    private void openTagsMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 36, getMsg("gui.tags.title"));
        String currentTag = activeTags.getOrDefault(player.getUniqueId(), "");
        if (getConfig().getConfigurationSection("tags") != null) {
            int slot = 0;
            for (String key : getConfig().getConfigurationSection("tags").getKeys(false)) {
                if (slot >= 27) break;
                String display = ChatColor.translateAlternateColorCodes('&', getConfig().getString("tags." + key + ".display", key));
                String perm = getConfig().getString("tags." + key + ".permission", "");
                boolean hasPerm = player.hasPermission(perm);
                boolean isActive = display.equals(currentTag);

                Material mat = isActive ? Material.LIME_STAINED_GLASS_PANE : (hasPerm ? Material.LIGHT_BLUE_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE);
                ItemBuilder builder = new ItemBuilder(mat).setName(display);
                if (isActive) builder.addLoreLine(getMsg("gui.tags.equipped"));
                else if (hasPerm) builder.addLoreLine(getMsg("gui.tags.unlocked"));
                else builder.addLoreLine(getMsg("gui.tags.locked"));
                inventory.setItem(slot++, builder.build());
            }
        }
        ItemStack clear = new ItemBuilder(Material.BARRIER).setName(ChatColor.RED + "Снять титул").build();
        inventory.setItem(31, clear);
        player.openInventory(inventory);
    }

    /**
     * Menus are recognized only by title, and any drag inside either one is cancelled so items
     * cannot be placed into it. Titles come from the current language file, so a menu opened
     * before a reload that changes those strings is no longer recognized.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = (String) inventoryViewValue(event.getView(), "getTitle");
        if (title.equals(getMsg("gui.title")) || title.equals(getMsg("gui.tags.title"))) event.setCancelled(true);
    }

    /**
     * Every click in a plugin menu is cancelled first, including clicks in the player's own
     * inventory below, so nothing can be taken out. An action follows only a click on a non-empty
     * top-inventory slot that is not a number-key hotbar swap.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = (String) inventoryViewValue(event.getView(), "getTitle");
        if (title.equals(getMsg("gui.title")) || title.equals(getMsg("gui.tags.title"))) {
            event.setCancelled(true);
            if (event.getClickedInventory() == null) return;
            if (event.getAction() == InventoryAction.HOTBAR_SWAP
                    || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) return;
            if (event.getClickedInventory() != inventoryViewValue(event.getView(), "getTopInventory")) return;
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
            
            Player player = (Player) event.getWhoClicked();
            UUID uuid = player.getUniqueId();

            if (title.equals(getMsg("gui.title"))) {
                if (event.getSlot() == 11) {
                    // state is true when sounds are currently on, so a click turns them off. For
                    // example, a player not in disabledSounds is added to it, and sounds_enabled
                    // is saved as 0.
                    boolean state = !disabledSounds.contains(uuid);
                    if (state) disabledSounds.add(uuid); else disabledSounds.remove(uuid);
                    saveBooleanSettingAsync(uuid, "sounds_enabled", !state);
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                    openChatMenu(player);
                } else if (event.getSlot() == 13) {
                    player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
                    openTagsMenu(player);
                } else if (event.getSlot() == 15) {
                    boolean state = !disabledPMs.contains(uuid);
                    if (state) disabledPMs.add(uuid); else disabledPMs.remove(uuid);
                    saveBooleanSettingAsync(uuid, "pms_enabled", !state);
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                    openChatMenu(player);
                }
            } else if (title.equals(getMsg("gui.tags.title"))) {
                // Slot 31 clears the tag and stores an empty string, which is read back as no tag
                // on the next load.
                if (event.getSlot() == 31) {
                    activeTags.remove(uuid);
                    saveActiveTagAsync(uuid, "");
                    player.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 1f, 1f);
                    openTagsMenu(player);
                } else {
                    // Locked tags are detected by pane color, which openTagsMenu chose from the
                    // player's permission when the menu was drawn.
                    if (event.getCurrentItem().getType() == Material.RED_STAINED_GLASS_PANE) {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        return;
                    }
                    if (event.getCurrentItem().getItemMeta() != null) {
                        String display = event.getCurrentItem().getItemMeta().getDisplayName();
                        // The equipped tag is the item's display name with its color codes already
                        // translated, so chat prints it as is.
                        activeTags.put(uuid, display);
                        saveActiveTagAsync(uuid, display);
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
                        openTagsMenu(player);
                    }
                }
            }
        }
    }

    /**
     * The admin branch comes before the player-only check, so the console can run /chatviramble
     * reload. Returning false for missing arguments makes Bukkit also show the command's usage
     * text; every other path returns true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmd = command.getName();

        if (cmd.equalsIgnoreCase("chatviramble")) {
            if (!sender.hasPermission("chatviramble.admin")) {
                sender.sendMessage(getMsg("errors.no-permission"));
                return true;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                // Reload rereads config.yml, re-adds the defaults and reloads the language file.
                // The database, the caches and the Vault hook stay as they are.
                reloadConfig();
                setupDefaultConfig();
                setupLang();
                sender.sendMessage(ChatColor.GREEN + "[ChatViramble] Плагин успешно перезагружен!");
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Использование: /chatviramble reload");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMsg("errors.only-players"));
            return true;
        }

        if (cmd.equalsIgnoreCase("chat")) {
            if (!player.hasPermission("chatviramble.chat")) {
                player.sendMessage(getMsg("errors.no-permission"));
                return true;
            }
            openChatMenu(player);
            
        } else if (cmd.equalsIgnoreCase("spy")) {
            if (!player.hasPermission("chatviramble.spy")) {
                player.sendMessage(getMsg("errors.no-permission"));
                return true;
            }
            // Toggles spy mode in the cache immediately and persists the new state in the
            // background.
            if (activeSpies.contains(player.getUniqueId())) {
                activeSpies.remove(player.getUniqueId());
                player.sendMessage(getMsg("commands.spy-disabled"));
                saveBooleanSettingAsync(player.getUniqueId(), "spy_enabled", false);
            } else {
                activeSpies.add(player.getUniqueId());
                player.sendMessage(getMsg("commands.spy-enabled"));
                saveBooleanSettingAsync(player.getUniqueId(), "spy_enabled", true);
            }
            
        } else if (cmd.equalsIgnoreCase("sc")) {
            if (!player.hasPermission("chatviramble.staff")) {
                player.sendMessage(getMsg("errors.no-permission"));
                return true;
            }
            if (args.length == 0) {
                player.sendMessage(getMsg("commands.usage-sc"));
                return false;
            }
            // Arguments are joined with single spaces. The formatted line is built once, and each
            // online player's task checks the staff permission itself before showing it.
            String msg = String.join(" ", args);
            if (player.hasPermission("chatviramble.color")) msg = ChatColor.translateAlternateColorCodes('&', msg);
            String staffMsg = getMsg("commands.staff-format").replace("%player%", player.getName()).replace("%message%", msg);
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                playerTasks.run(p, () -> {
                    if (p.hasPermission("chatviramble.staff")) {
                        p.sendMessage(staffMsg);
                        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_XYLOPHONE, 1f, 2f);
                    }
                });
            }

        } else if (cmd.equalsIgnoreCase("cc")) {
            if (!player.hasPermission("chatviramble.admin")) {
                player.sendMessage(getMsg("errors.no-permission"));
                return true;
            }
            String clearMsg = getMsg("commands.clearchat").replace("%player%", player.getName());
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                playerTasks.run(p, () -> {
                    // Pushes earlier lines out of view with 100 blank lines before the notice.
                    for (int i = 0; i < 100; i++) p.sendMessage(" ");
                    p.sendMessage(clearMsg);
                    p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 1f);
                });
            }

        } else if (cmd.equalsIgnoreCase("ignore")) {
            if (!player.hasPermission("chatviramble.ignore")) {
                player.sendMessage(getMsg("errors.no-permission"));
                return true;
            }
            if (args.length == 0) {
                player.sendMessage(getMsg("commands.usage-ignore"));
                return false;
            }

            // Bukkit.getPlayer finds only online players, so a player can be ignored only while
            // that player is online.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                player.sendMessage(getMsg("errors.player-not-found"));
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(getMsg("errors.cannot-ignore-self"));
                return true;
            }

            // The command toggles: Set.add returns false when the target is already ignored, which
            // takes the removal branch instead.
            Set<UUID> list = ignored.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
            if (list.add(target.getUniqueId())) {
                player.sendMessage(getMsg("commands.ignore-added").replace("%player%", target.getName()));
                updateIgnoreListAsync(player.getUniqueId(), target.getUniqueId(), true);
            } else {
                list.remove(target.getUniqueId());
                player.sendMessage(getMsg("commands.ignore-removed").replace("%player%", target.getName()));
                updateIgnoreListAsync(player.getUniqueId(), target.getUniqueId(), false);
            }

        } else if (cmd.equalsIgnoreCase("msg") || cmd.equalsIgnoreCase("reply")) {
            if (!player.hasPermission("chatviramble.msg")) {
                player.sendMessage(getMsg("errors.no-permission"));
                return true;
            }

            Player target = null;
            String msg = "";

            if (cmd.equalsIgnoreCase("msg")) {
                if (args.length < 2) {
                    player.sendMessage(getMsg("commands.usage-msg"));
                    return false;
                }
                target = Bukkit.getPlayer(args[0]);
                // Everything after the target name becomes the message, joined with single spaces.
                msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            } else {
                if (args.length < 1) {
                    player.sendMessage(getMsg("commands.usage-reply"));
                    return false;
                }
                // The reply target is set in both directions whenever a private message is
                // delivered, and it is cleared when the player quits.
                UUID replyTarget = lastMsg.get(player.getUniqueId());
                if (replyTarget == null) {
                    player.sendMessage(getMsg("errors.no-reply"));
                    return true;
                }
                target = Bukkit.getPlayer(replyTarget);
                msg = String.join(" ", args);
            }

            if (target == null) {
                // Direct /msg reports an unknown name, while /reply reports that the remembered
                // partner has gone offline.
                player.sendMessage(getMsg(cmd.equals("msg") ? "errors.player-not-found" : "errors.player-offline"));
                return true;
            }
            if (msg.length() > 256) {
                player.sendMessage(getMsg("errors.message-too-long"));
                return true;
            }

            sendPrivateMessage(player, target, msg);
        }
        return true;
    }

    /**
     * Runs the checks and the delivery on the target's task, then hands the sender's echo back to
     * the sender's task. The target must still be online, must not ignore the sender and must have
     * private messages enabled; any failure is reported to the sender. On success each side's
     * reply target points at the other, the target hears a bell unless sounds are off, and both
     * get a heart particle.
     */
    private void sendPrivateMessage(Player sender, Player target, String message) {
        UUID senderId = sender.getUniqueId();
        UUID targetId = target.getUniqueId();
        String senderName = sender.getName();
        // Shared offline notice. It is used when the target turns out to be offline, and it is
        // also passed as the second runnable of the target's run call.
        Runnable unavailable = () -> playerTasks.run(sender, () -> sender.sendMessage(getMsg("errors.player-offline")));
        playerTasks.run(target, () -> {
            if (!target.isOnline()) {
                unavailable.run();
                return;
            }
            if (ignored.getOrDefault(targetId, Set.of()).contains(senderId)) {
                playerTasks.run(sender, () -> sender.sendMessage(ChatColor.RED + "This player cannot receive your messages."));
                return;
            }
            if (disabledPMs.contains(targetId)) {
                playerTasks.run(sender, () -> sender.sendMessage(getMsg("errors.pms-disabled")));
                return;
            }
            String targetName = target.getName();
            target.sendMessage(getMsg("commands.msg-format-target").replace("%sender%", senderName).replace("%message%", message));
            lastMsg.put(targetId, senderId);
            if (!disabledSounds.contains(targetId)) target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1f, 1f);
            target.getWorld().spawnParticle(Particle.HEART, target.getLocation().add(0, 2.2, 0), 1);
            playerTasks.run(sender, () -> {
                lastMsg.put(senderId, targetId);
                sender.sendMessage(getMsg("commands.msg-format-self").replace("%target%", targetName).replace("%message%", message));
                sender.getWorld().spawnParticle(Particle.HEART, sender.getLocation().add(0, 2.2, 0), 1);
            });
            // Spying on private messages can be turned off with settings.private-message-spy,
            // which defaults to on.
            if (!getConfig().getBoolean("settings.private-message-spy", true)) return;
            String spyFormat = getMsg("formats.msg-spy").replace("%sender%", senderName).replace("%target%", targetName).replace("%message%", message);
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID viewer = p.getUniqueId();
                // Filters by the spy flag first, so no task is scheduled for ordinary players. The
                // check is repeated inside the task, together with the permission, because the
                // flag may change before the task runs.
                if (viewer.equals(senderId) || viewer.equals(targetId) || !activeSpies.contains(viewer)) continue;
                playerTasks.run(p, () -> {
                    if (activeSpies.contains(viewer) && p.hasPermission("chatviramble.spy")) {
                        p.sendMessage(spyFormat);
                    }
                });
            }
        }, unavailable);
    }

    /**
     * For the first argument of /msg and /ignore, suggests online player names by case-insensitive
     * prefix, hiding players the sender cannot see. For /chatviramble admins it suggests reload.
     * Returning an empty list rather than null gives no suggestions at all for other arguments.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if ((command.getName().equalsIgnoreCase("msg") || command.getName().equalsIgnoreCase("ignore")) && args.length == 1) {
            String partialPlayerName = args[0].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (sender instanceof Player && !((Player) sender).canSee(p)) continue;
                if (p.getName().toLowerCase().startsWith(partialPlayerName)) completions.add(p.getName());
            }
        }
        if (command.getName().equalsIgnoreCase("chatviramble") && sender.hasPermission("chatviramble.admin")) {
            if (args.length == 1) completions.add("reload");
        }
        return completions;
    }

    /**
     * Fluent helper for menu items. It keeps the ItemMeta taken at construction and writes it back
     * only in build, so every setter must be called before build.
     */
    private static class ItemBuilder {
        private final ItemStack item;
        private final ItemMeta meta;

        private final List<String> lore = new ArrayList<>();

        /**
         * getItemMeta returns null for some materials such as AIR, so each setter checks meta
         * before using it.
         */
        public ItemBuilder(Material material) {
            this.item = new ItemStack(material);
            this.meta = item.getItemMeta();
        }

        /**
         * & codes are translated again here, which leaves text that contains no & codes unchanged.
         */
        public ItemBuilder setName(String name) {
            if (meta != null) meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            return this;
        }

        public ItemBuilder addLoreLine(String line) {
            lore.add(ChatColor.translateAlternateColorCodes('&', line));
            return this;
        }

        /**
         * Replaces every line added so far, while addLoreLine appends a single line.
         */
        public ItemBuilder setLore(List<String> loreLines) {
            lore.clear();
            for (String line : loreLines) {
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            return this;
        }

        /**
         * Lore is applied only when at least one line was added, so items built without lore keep
         * none.
         */
        public ItemStack build() {
            if (meta != null && !lore.isEmpty()) meta.setLore(lore);
            if (meta != null) item.setItemMeta(meta);
            return item;
        }
    }
}
