/* Stand-in of the Bukkit API (org.bukkit.inventory.PlayerInventory) for the server stand-in: 36 slots, the main hand in slot 0. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(36, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
