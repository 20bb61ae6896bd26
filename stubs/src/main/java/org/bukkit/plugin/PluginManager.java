/*
 * Stand-in of the Bukkit API (org.bukkit.plugin.PluginManager) for the server stand-in: the
 * plug-ins by name, the permission defaults of plugin.yml, and @EventHandler dispatch by priority
 * honouring ignoreCancelled.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Object> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private handler is skipped, where Bukkit also
        // registers declared non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // Matched by instanceof, so a handler taking PlayerEvent gets every player event;
            // Bukkit refuses to register a handler whose event class has no handler list.
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + cause);
            }
        }
    }

    // What the stand-in server sets.

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public void removeHandlers(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void setPermissionDefault(String permission, Object value) {
        permissionDefaults.put(permission, value);
    }

    public Object getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }
}
