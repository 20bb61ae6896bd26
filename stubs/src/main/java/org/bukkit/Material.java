/* Stand-in of the Bukkit API (org.bukkit.Material) for the server stand-in: the materials the plug-ins name, and one to hold. */
package org.bukkit;

public enum Material {
    AIR, BARRIER, DIAMOND_SWORD, LIGHT_BLUE_STAINED_GLASS_PANE, LIME_DYE, LIME_STAINED_GLASS_PANE, NAME_TAG,
    RED_DYE, RED_STAINED_GLASS_PANE, WRITABLE_BOOK
}
