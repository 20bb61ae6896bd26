/*
 * Stand-in of the Bukkit API (org.bukkit.entity.Player) for the server stand-in: an online or
 * offline player whose messages, titles, sounds and menus are printed as lines of output.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements Entity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Spigot spigot = new Spigot();
    private volatile Location location;
    private volatile boolean op;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile InventoryView openView;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    /** Granted permissions first, then the default plugin.yml declares; undeclared ones are op only. */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) return true;
        Object declared = server.getPluginManager().getPermissionDefault(permission);
        return switch (declared == null ? "op" : declared.toString().toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOnline() {
        return online;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean canSee(Player other) {
        // Always true here; Bukkit gives false for a player hidden from this one.
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + " <- " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade-in, stay and fade-out times are ignored.
        server.print(name + " <- title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location argument is ignored.
        server.print(name + " <- sound: " + sound + " " + volume + " " + pitch);
    }

    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired and no menu already open is closed first, where Bukkit
        // does both.
        openView = new InventoryView(top, inventory);
        server.print(name + " <- menu: " + openView.getTitle() + " (" + top.getSize() + ")");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String shown = meta == null ? "" : meta.getDisplayName();
            List<String> lore = meta == null || meta.getLore() == null ? List.of() : meta.getLore();
            server.print("  slot " + slot + ": " + item.getType() + " \"" + shown + "\""
                    + (lore.isEmpty() ? "" : " " + lore));
        }
        return openView;
    }

    public InventoryView getOpenInventory() {
        // Null before any menu opens or once the player goes offline; Bukkit always returns a
        // view, the player's own inventory when no menu is open.
        return openView;
    }

    public Spigot spigot() {
        return spigot;
    }

    // What the stand-in server sets.

    public void setOp(boolean value) {
        op = value;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public void setOnline(boolean value) {
        online = value;
        if (!value) openView = null;
    }

    public void setPlayedBefore(boolean value) {
        playedBefore = value;
    }

    public void setLocation(Location value) {
        location = value;
    }

    /** BungeeCord chat components, printed as their legacy text with the hover and click they carry. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) {
                server.print(name + " <- actionbar: " + text);
                return;
            }
            StringBuilder line = new StringBuilder(name + " <- chat: " + text);
            HoverEvent hover = find(List.of(components), BaseComponent::getHoverEvent);
            if (hover != null) line.append(" [hover: ").append(BaseComponent.toLegacyText(hover.getValue())).append(']');
            ClickEvent click = find(List.of(components), BaseComponent::getClickEvent);
            if (click != null) line.append(" [click: ").append(click.getAction()).append(' ').append(click.getValue()).append(']');
            server.print(line.toString());
        }

        private <T> T find(List<BaseComponent> components, Function<BaseComponent, T> getter) {
            for (BaseComponent component : components) {
                T found = getter.apply(component);
                if (found == null && component.getExtra() != null) found = find(component.getExtra(), getter);
                if (found != null) return found;
            }
            return null;
        }
    }
}
