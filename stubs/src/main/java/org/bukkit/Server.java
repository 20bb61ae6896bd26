/*
 * Stand-in of the Bukkit API (org.bukkit.Server) for the server stand-in: the state of the running
 * server (players, worlds, plug-ins, services, main-thread tasks) and the one place that prints
 * what players and the console get.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every player who joined in this run, or was named by the script, online or not. */
    protected final Map<String, Player> players = new ConcurrentHashMap<>();
    /** The plug-in commands by name and alias, in lower case. */
    protected final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final List<String> printed = new ArrayList<>();
    private final Consumer<String> out;
    protected volatile Thread mainThread = Thread.currentThread();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console <- " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    };

    public Server(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Stand-in";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).sorted((a, b) -> a.getName().compareTo(b.getName())).toList();
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().stream().filter(p -> p.isOnline() || p.hasPlayedBefore()).toArray(OfflinePlayer[]::new);
    }

    /** The online player of that name (any case), else the one online player whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        List<Player> found = getOnlinePlayers().stream()
                .filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).toList();
        return found.size() == 1 ? found.get(0) : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(this, n));
    }

    /** Prints one line of output, as seen by a player, the console or a world. */
    public synchronized void print(String line) {
        String oneLine = line.replace("\n", "\\n");
        printed.add(oneLine);
        out.accept(oneLine);
    }

    /** How many lines were printed so far; with printedSince, what one script line printed. */
    public synchronized int printedCount() {
        return printed.size();
    }

    public synchronized List<String> printedSince(int start) {
        return new ArrayList<>(printed.subList(start, printed.size()));
    }
}
