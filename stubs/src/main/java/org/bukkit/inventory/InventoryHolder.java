/* Stand-in of the Bukkit API (org.bukkit.inventory.InventoryHolder) for the server stand-in. */
package org.bukkit.inventory;

public interface InventoryHolder {
}
