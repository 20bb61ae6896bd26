/* Stand-in of the Bukkit API (org.bukkit.plugin.RegisteredServiceProvider) for the server stand-in. */
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
