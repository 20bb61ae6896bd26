/* Stand-in of the Bukkit API (org.bukkit.event.inventory.InventoryAction) for the server stand-in: the actions the plug-ins name, and the plain pick-up. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, HOTBAR_SWAP, HOTBAR_MOVE_AND_READD
}
