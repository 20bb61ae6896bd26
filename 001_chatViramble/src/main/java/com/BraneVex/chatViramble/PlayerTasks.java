/*
 * Runs player-bound tasks on a suitable thread, choosing once, in the constructor, between Folia's
 * entity scheduler and Bukkit's main-thread scheduler. The constructor checks for Folia's
 * regionized server class and, if found, resolves Entity.getScheduler and its execute method for
 * run() to invoke.
 */
package com.BraneVex.chatViramble;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class PlayerTasks {
    private final Plugin plugin;
    private final Method getEntityScheduler;
    /**
     * Null when Folia is absent; run() uses this null as its switch to the Bukkit path.
     */
    private final Method execute;

    PlayerTasks(Plugin plugin) {
        this.plugin = plugin;
        Method entityScheduler = null;
        Method scheduledExecute = null;
        try {
            // ClassNotFoundException here means not Folia and leaves both methods null.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            entityScheduler = Entity.class.getMethod("getScheduler");
            Class<?> schedulerType = entityScheduler.getReturnType();
            scheduledExecute = schedulerType.getMethod(
                    "execute", Plugin.class, Runnable.class, Runnable.class, long.class);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException e) {
            // Folia is present but the expected methods are not, so construction fails.
            throw new IllegalStateException("Folia entity scheduler is unavailable", e);
        }
        this.getEntityScheduler = entityScheduler;
        this.execute = scheduledExecute;
    }

    void run(Player player, Runnable task) {
        run(player, task, () -> {});
    }

    void run(Player player, Runnable task, Runnable retired) {
        if (execute == null) {
            // On the main thread the task runs inline and at once; retired is never called on this
            // path.
            if (Bukkit.isPrimaryThread()) {
                task.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, task);
            }
            return;
        }
        try {
            Object scheduler = getEntityScheduler.invoke(player);
            // Delay is one tick; a false return means the entity is retired, so retired runs
            // instead.
            if (!(boolean) execute.invoke(scheduler, plugin, task, retired, 1L)) retired.run();
        } catch (ReflectiveOperationException e) {
            // Runs retired before throwing so the caller's fallback still happens.
            retired.run();
            throw new IllegalStateException("Unable to schedule a Folia player task", e);
        }
    }
}
