/* Stand-in of the Bukkit API (org.bukkit.event.Listener) for the server stand-in. */
package org.bukkit.event;

public interface Listener {
}
