/* Stand-in of the Bukkit API (org.bukkit.event.Cancellable) for the server stand-in. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
