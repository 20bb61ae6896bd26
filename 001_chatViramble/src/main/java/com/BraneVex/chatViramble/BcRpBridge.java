/*
 * Looks up the BcRP plugin by name on every call and reads a player's tag by calling a public
 * plugin method that takes a UUID, found through reflection. The method found for each plugin
 * class is cached in TAG, so active() and tag() share one lookup. Missing plugin, missing method
 * or a failed call all give an empty tag.
 */
package com.BraneVex.chatViramble;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Optional integration with BcRP. */
final class BcRpBridge {
    private static final ClassValue<Optional<Method>> TAG =
            new ClassValue<>() {
                @Override
                protected Optional<Method> computeValue(Class<?> type) {
                    // identityTag is tried first; factionTag is used only when identityTag is
                    // absent.
                    for (String name : List.of("identityTag", "factionTag")) {
                        try {
                            return Optional.of(type.getMethod(name, UUID.class));
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                    // The empty result is cached too, so a class without either method is not
                    // searched again.
                    return Optional.empty();
                }
            };

    /** Reports whether BcRP is enabled and exposes a supported tag API. */
    static boolean active() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("BcRP");
        return plugin != null && plugin.isEnabled() && TAG.get(plugin.getClass()).isPresent();
    }

    /** Returns the player's BcRP tag followed by a space, or an empty string. */
    static String tag(UUID player) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("BcRP");
        if (plugin == null || !plugin.isEnabled()) {
            return "";
        }
        Method method = TAG.get(plugin.getClass()).orElse(null);
        if (method == null) {
            return "";
        }
        try {
            String tag = (String) method.invoke(plugin, player);
            // A tag such as "Knight" becomes "Knight " so it can sit directly before the name;
            // null or empty gives "".
            return tag == null || tag.isEmpty() ? "" : tag + " ";
        } catch (ReflectiveOperationException exception) {
            // This also covers exceptions thrown inside the tag method, which arrive wrapped as
            // InvocationTargetException.
            return "";
        }
    }
}
