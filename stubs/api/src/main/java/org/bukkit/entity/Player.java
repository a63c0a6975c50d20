// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends Entity, OfflinePlayer {
    String getName();

    void sendMessage(String message);
}
