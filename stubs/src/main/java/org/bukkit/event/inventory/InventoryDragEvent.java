/* Stand-in of the Bukkit API (org.bukkit.event.inventory.InventoryDragEvent) for the server stand-in. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView view, Player who) {
        super(view, who);
    }
}
