/*
 * The server stand-in (not a Minecraft server): hosts one plug-in the way a server does, from its
 * plugin.yml, main class and data folder plugins/NAME/ under the working folder, and plays a
 * script of player actions one line at a time, printing what players, worlds and the console get.
 * shared/standin.md lists the script lines and the output lines.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.platform.PlayerAdapter;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer extends Server {
    private final File folder;
    private final Map<UUID, String> luckPermsPrefixes = new ConcurrentHashMap<>();
    private ClassLoader loader;
    private PluginDescriptionFile description;
    private JavaPlugin plugin;
    private Chat vault;
    private BcRP bcrp;

    public StandInServer(File folder, Consumer<String> out) {
        super(out);
        this.folder = folder;
    }

    /** java -jar server.jar PLUGIN.jar &lt; script.txt */
    public static void main(String[] args) throws IOException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        if (args.length != 1) {
            stdout.println("usage: java -jar server.jar PLUGIN.jar < script.txt");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), stdout::println);
        URLClassLoader jar = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader());
        server.load(jar, jar.findResource("plugin.yml"));
        BufferedReader script = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = script.readLine()) != null; ) server.play(line);
        server.stop();
        System.exit(0);
    }

    /** For tests: the plug-in whose plugin.yml is on the classpath. */
    public void loadFromClasspath() throws IOException {
        ClassLoader classes = StandInServer.class.getClassLoader();
        load(classes, classes.getResource("plugin.yml"));
    }

    /** Reads plugin.yml, takes its permission defaults and enables its main class. */
    public void load(ClassLoader classes, URL pluginYml) throws IOException {
        loader = classes;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        description.getPermissions().forEach((name, permission) ->
                getPluginManager().setPermissionDefault(name, permission == null ? "op" : permission.getOrDefault("default", "op")));
        enable();
    }

    private void enable() {
        try {
            plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + description.getMain(), e);
        }
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        commands.clear();
        description.getCommands().forEach((name, info) -> {
            Map<String, Object> declared = info == null ? Map.of() : info;
            PluginCommand command = new PluginCommand(name, (String) declared.get("usage"));
            // Commands are not also registered under the plugin-name prefix a Bukkit server adds.
            commands.put(name.toLowerCase(), command);
            // An alias given as a single string, which Bukkit accepts, is ignored here.
            if (declared.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.put(alias.toString().toLowerCase(), command));
            }
        });
        getPluginManager().addPlugin(plugin);
        // No onLoad call precedes onEnable, unlike Bukkit.
        plugin.setEnabled(true);
    }

    /** Disables the plug-in, as at the end of the script. */
    public void stop() {
        plugin.setEnabled(false);
        // Tasks the plug-in queued are not cancelled here, as Bukkit's disable does.
        getPluginManager().removeHandlers(plugin);
    }

    /** Plays script lines and returns what they printed. */
    public List<String> play(String... lines) {
        int start = printedCount();
        for (String line : lines) playLine(line);
        return printedSince(start);
    }

    private void playLine(String line) {
        mainThread = Thread.currentThread();
        if (line.isBlank() || line.startsWith("#")) return;
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "join" -> join(player(words[1]), rest);
                case "quit" -> quit(player(words[1]));
                case "move" -> player(words[1]).setLocation(location(rest));
                case "op" -> player(words[1]).setOp(true);
                case "perm" -> player(words[1]).addPermission(rest);
                case "hold" -> hold(player(words[1]), rest.split(" ", 3));
                case "chat" -> chat(player(words[1]), rest);
                case "cmd", "tab" -> command(words[0].equals("tab"), words[1], rest);
                case "click", "drag" -> click(words[0], player(words[1]), rest.split(" "));
                case "vault" -> vault(player(words[1]), rest);
                case "luckperms" -> luckPerms(player(words[1]), rest);
                case "bcrp" -> bcrp(player(words[1]), rest);
                case "papi" -> getPluginManager().addPlugin(new StandInPlugin("PlaceholderAPI"));
                case "restart" -> {
                    stop();
                    enable();
                }
                case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
                default -> throw new IllegalArgumentException("unknown action");
            }
            // Queued tasks run once after each script line instead of on the server's regular
            // ticks.
            getScheduler().runQueued();
        } catch (Exception e) {
            print("[SEVERE] stand-in: " + line + ": " + e);
        }
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    private Location location(String worldXyz) {
        String[] parts = worldXyz.split(" ");
        return new Location(getWorld(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]));
    }

    private void join(Player player, String where) {
        player.setLocation(where.isEmpty() ? new Location(getWorld("world"), 0, 64, 0) : location(where));
        player.setOnline(true);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + player.getName() + " joined the game");
        getPluginManager().callEvent(event);
        player.setPlayedBefore(true);
        if (event.getJoinMessage() != null) print("broadcast: " + event.getJoinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        getPluginManager().callEvent(event);
        player.setOnline(false);
        if (event.getQuitMessage() != null) print("broadcast: " + event.getQuitMessage());
    }

    private void hold(Player player, String[] item) {
        ItemStack stack = new ItemStack(Material.valueOf(item[0]), Integer.parseInt(item[1]));
        if (item.length > 2) {
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(item[2]);
            stack.setItemMeta(meta);
        }
        player.getInventory().setItem(0, stack);
    }

    /** Fires the chat event off the main thread, runs the tasks it queued, then broadcasts it if left uncancelled. */
    private void chat(Player player, String text) throws InterruptedException {
        // Unlike a server, where the main thread goes on while the async chat event runs, here the
        // script waits for the listener thread to finish.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(getOnlinePlayers()));
        Thread async = new Thread(() -> getPluginManager().callEvent(event), "Async Chat Thread");
        async.start();
        async.join();
        // Tasks the listeners queued run before the broadcast, whereas a server sends the message
        // without waiting for them.
        getScheduler().runQueued();
        if (event.isCancelled()) return;
        for (Player recipient : event.getRecipients()) {
            // Only recipients get the line; a server also logs it to the console.
            recipient.sendMessage(String.format(event.getFormat(), player.getName(), event.getMessage()));
        }
    }

    private void command(boolean tab, String senderName, String line) {
        CommandSender sender = senderName.equals("console") ? getConsoleSender() : player(senderName);
        String[] parts = line.split(" ", 2);
        String[] args = parts.length > 1 ? parts[1].split(" ") : new String[0];
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (tab) {
            for (int i = 0; i < args.length; i++) if (args[i].equals("\"\"")) args[i] = "";
            List<String> completions = command.tabComplete(sender, parts[0], args);
            print("tab: " + (completions == null ? "" : String.join(", ", completions)));
        } else {
            command.execute(sender, parts[0], args);
        }
    }

    private void click(String action, Player player, String[] args) {
        InventoryView view = player.getOpenInventory();
        if (view == null) throw new IllegalStateException(player.getName() + " has no menu open");
        int rawSlot = Integer.parseInt(args[0]);
        InventoryInteractEvent event = action.equals("drag") ? new InventoryDragEvent(view, player)
                : new InventoryClickEvent(view, player, rawSlot,
                        args.length > 1 ? InventoryAction.valueOf(args[1]) : InventoryAction.PICKUP_ALL);
        getPluginManager().callEvent(event);
        print(player.getName() + " " + action + " " + rawSlot + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    private void vault(Player player, String prefix) {
        if (vault == null) {
            vault = new Chat();
            StandInPlugin vaultPlugin = new StandInPlugin("Vault");
            getPluginManager().addPlugin(vaultPlugin);
            getServicesManager().register(Chat.class, vault, vaultPlugin);
        }
        vault.setPlayerPrefix(player, prefix);
    }

    private void luckPerms(Player player, String prefix) {
        if (getPluginManager().getPlugin("LuckPerms") == null) {
            StandInPlugin luckPermsPlugin = new StandInPlugin("LuckPerms");
            getPluginManager().addPlugin(luckPermsPlugin);
            // Of the LuckPerms service only getPlayerAdapter(...).getMetaData(player).getPrefix() answers.
            LuckPerms service = proxy(LuckPerms.class, (method, args) -> !method.getName().equals("getPlayerAdapter") ? null
                    : proxy(PlayerAdapter.class, (adapterMethod, target) -> !adapterMethod.getName().equals("getMetaData") ? null
                            : proxy(CachedMetaData.class, (metaMethod, none) -> !metaMethod.getName().equals("getPrefix") ? null
                                    : luckPermsPrefixes.get(((Player) target[0]).getUniqueId()))));
            getServicesManager().register(LuckPerms.class, service, luckPermsPlugin);
        }
        luckPermsPrefixes.put(player.getUniqueId(), prefix);
    }

    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.apply(method, args)));
    }

    private void bcrp(Player player, String tag) {
        if (bcrp == null) {
            bcrp = new BcRP();
            getPluginManager().addPlugin(bcrp);
        }
        bcrp.tags.put(player.getUniqueId(), tag);
    }
}
