/* Stand-in of the Bukkit API (org.bukkit.World) for the server stand-in: prints the particles spawned in it. */
package org.bukkit;

import java.util.Locale;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        server.print(String.format(Locale.ROOT, "%s <- particle: %s x%d at %.1f %.1f %.1f",
                name, particle, count, location.getX(), location.getY(), location.getZ()));
    }
}
