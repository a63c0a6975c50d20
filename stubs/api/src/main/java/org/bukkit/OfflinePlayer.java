// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
