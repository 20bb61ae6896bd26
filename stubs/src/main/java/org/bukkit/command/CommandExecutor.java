/* Stand-in of the Bukkit API (org.bukkit.command.CommandExecutor) for the server stand-in. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
