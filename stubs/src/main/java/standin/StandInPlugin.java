/* Part of the server stand-in: a plug-in of another maker (Vault, LuckPerms, PlaceholderAPI), present and enabled by name only. */
package standin;

import org.bukkit.plugin.Plugin;

public class StandInPlugin implements Plugin {
    private final String name;

    public StandInPlugin(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
