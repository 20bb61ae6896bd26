/* Stand-in of the Bukkit API (org.bukkit.plugin.Plugin) for the server stand-in. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
