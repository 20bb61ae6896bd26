/* Stand-in of the Bukkit API (org.bukkit.OfflinePlayer) for the server stand-in. */
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
