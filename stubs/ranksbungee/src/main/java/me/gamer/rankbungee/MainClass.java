// Stand-in for the RanksBungee plugin, which no registry serves: only what this project calls.
package me.gamer.rankbungee;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;
import standin.PlayerData;

/**
 * Ranks and chat settings from players.yml in the data folder, one section per player name:
 * rank, staff, privacy (High, Medium or Low), disguise (a name to go by), vanished (seen by staff
 * only) and ignoring (names). A player who is not listed has no rank and Low privacy.
 */
public class MainClass extends Plugin implements Listener {
    private Configuration players;
    /** The name of each player who has logged in since the start, offline ones too. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        players = PlayerData.read(getDataFolder(), "players.yml", getClass().getClassLoader());
        getProxy().getPluginManager().registerListener(this, this);
    }

    @EventHandler
    public void onLogin(PostLoginEvent event) {
        names.put(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    /** The player's settings, or null for an id that has not logged in. */
    public RankedPlayer tryGetUser(UUID id) {
        String name = names.get(id);
        return name == null ? null : new RankedPlayer(name, id, settings(name));
    }

    /** The online player who has this name or goes by it as a disguise, ignoring case. */
    public ProxiedPlayer getPlayer(String name) {
        for (ProxiedPlayer player : getProxy().getPlayers()) {
            String disguise = settings(player.getName()).getString("disguise", null);
            if (player.getName().equalsIgnoreCase(name) || name.equalsIgnoreCase(disguise))
                return player;
        }
        return null;
    }

    /** Whether the viewer sees the player online: a vanished player is seen by staff only. */
    public boolean isOnlineFor(ProxiedPlayer viewer, ProxiedPlayer player) {
        return player != null && player.isConnected()
                && (!settings(player.getName()).getBoolean("vanished") || settings(viewer.getName()).getBoolean("staff"));
    }

    public boolean isDisguised(String name) {
        return settings(name).getString("disguise", null) != null;
    }

    /** The section of a player name, ignoring case; empty for a name that is not listed. */
    private Configuration settings(String name) {
        for (String listed : players.getKeys())
            if (listed.equalsIgnoreCase(name))
                return players.getSection(listed);
        return new Configuration();
    }
}
