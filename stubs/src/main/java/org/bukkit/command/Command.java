/* Stand-in of the Bukkit API (org.bukkit.command.Command) for the server stand-in: a command as plugin.yml declares it. */
package org.bukkit.command;

public class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }
}
