// Stand-in for the Friends plugin, which no registry serves: only what this project calls.
package me.retr0.friends;

import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import standin.PlayerData;

/** Each player's friends from friends.yml in the data folder: a player name to a list of names. */
public class MainClass extends Plugin {
    private Configuration friendLists;

    public static class User {
        /** The friends by id, with their names. */
        public final HashMap<UUID, String> friends = new HashMap<>();
    }

    @Override
    public void onEnable() {
        friendLists = PlayerData.read(getDataFolder(), "friends.yml", getClass().getClassLoader());
    }

    /** The friends of an online player; anyone else has none. */
    public User tryGetUser(UUID id) {
        User user = new User();
        ProxiedPlayer player = getProxy().getPlayer(id);
        if (player != null)
            for (String friend : friendLists.getStringList(player.getName()))
                user.friends.put(PlayerData.playerId(friend), friend);
        return user;
    }
}
