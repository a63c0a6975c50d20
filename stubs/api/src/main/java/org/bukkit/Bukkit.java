// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/**
 * Static access to the server that is running. The stand-in network points it at the backend it
 * is calling into.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server, unlike Bukkit, which refuses a second one.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }
}
