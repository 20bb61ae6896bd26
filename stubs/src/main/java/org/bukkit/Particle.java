/* Stand-in of the Bukkit API (org.bukkit.Particle) for the server stand-in: the particles the plug-ins name. */
package org.bukkit;

public enum Particle {
    CLOUD, HAPPY_VILLAGER, HEART, NOTE
}
