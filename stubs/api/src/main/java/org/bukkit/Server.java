// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;

public interface Server {
    PluginManager getPluginManager();

    Messenger getMessenger();

    /** Sends through a player on this server; it is dropped when nobody is online here. */
    void sendPluginMessage(JavaPlugin source, String channel, byte[] message);

    OfflinePlayer getOfflinePlayer(String name);

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);
}
