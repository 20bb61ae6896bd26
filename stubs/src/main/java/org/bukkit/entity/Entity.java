/* Stand-in of the Bukkit API (org.bukkit.entity.Entity) for the server stand-in: the type PlayerTasks looks a Folia scheduler up on. */
package org.bukkit.entity;

public interface Entity {
}
