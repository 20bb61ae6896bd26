/* Stand-in of Vault's chat service (net.milkbowl.vault.chat.Chat) for the server stand-in: player prefixes set by the script. */
package net.milkbowl.vault.chat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Chat {
    private final Map<UUID, String> prefixes = new ConcurrentHashMap<>();

    public String getPlayerPrefix(Player player) {
        return prefixes.get(player.getUniqueId());
    }

    public void setPlayerPrefix(Player player, String prefix) {
        prefixes.put(player.getUniqueId(), prefix);
    }
}
