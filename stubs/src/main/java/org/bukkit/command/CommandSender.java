/* Stand-in of the Bukkit API (org.bukkit.command.CommandSender) for the server stand-in. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
