// Stand-in for the LevelManager plugin, which no registry serves: only what this project calls.
package me.retr0.levelmanager.Bungee;

import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import standin.PlayerData;

/** Each player's experience from players.yml in the data folder: a player name to a number. */
public class MainClass extends Plugin {
    public final Utils utils = new Utils();
    private Configuration experience;

    public static class Utils {
        /** Level n takes 100 * (n - 1)^2 experience: 0 is level 1, 100 level 2, 400 level 3. */
        public Integer getLevel(long exp) {
            return (int) Math.sqrt(exp / 100.0) + 1;
        }
    }

    public static class User {
        public final long playerExp;

        User(long playerExp) {
            this.playerExp = playerExp;
        }
    }

    @Override
    public void onEnable() {
        experience = PlayerData.read(getDataFolder(), "players.yml", getClass().getClassLoader());
    }

    /** The experience of a player, online or listed; 0 for anyone else. */
    public User tryGetUser(UUID id) {
        ProxiedPlayer online = getProxy().getPlayer(id);
        for (String name : experience.getKeys())
            if (online != null ? name.equalsIgnoreCase(online.getName()) : PlayerData.playerId(name).equals(id))
                return new User(experience.getLong(name));
        return new User(0);
    }
}
