/*
 * Stand-in of the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent) for the server
 * stand-in: raw slots count the top inventory first, then the player's own.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final InventoryAction action;
    private final Inventory clicked;
    private final int slot;

    public InventoryClickEvent(InventoryView view, Player who, int rawSlot, InventoryAction action) {
        super(view, who);
        this.action = action;
        int topSize = view.getTopInventory().getSize();
        boolean top = rawSlot < topSize;
        // Player slots keep raw order here; Bukkit maps the first 27 to slots 9–35 and the last
        // nine to hotbar 0–8.
        slot = top ? rawSlot : rawSlot - topSize;
        boolean inside = rawSlot >= 0 && (top || slot < view.getBottomInventory().getSize());
        clicked = !inside ? null : top ? view.getTopInventory() : view.getBottomInventory();
    }

    public InventoryAction getAction() {
        return action;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return clicked == null ? null : clicked.getItem(slot);
    }
}
