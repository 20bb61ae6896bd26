/* Stand-in of PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI) for the server stand-in: it knows %player_name%. */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName());
    }
}
