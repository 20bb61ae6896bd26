/* Stand-in of the Bukkit API (org.bukkit.event.Event) for the server stand-in. */
package org.bukkit.event;

public abstract class Event {
}
