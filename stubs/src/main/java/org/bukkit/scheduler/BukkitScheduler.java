/* Stand-in of the Bukkit API (org.bukkit.scheduler.BukkitScheduler) for the server stand-in: the queue of main-thread tasks. */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (main) thread, those they queue included. */
    public void runQueued() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                server.print("[SEVERE] Task threw " + e);
            }
        }
    }
}
