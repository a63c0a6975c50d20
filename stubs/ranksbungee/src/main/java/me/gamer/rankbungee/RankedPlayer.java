// Stand-in for the RanksBungee plugin, which no registry serves: only what this project calls.
package me.gamer.rankbungee;

import java.util.UUID;

import net.md_5.bungee.config.Configuration;
import standin.PlayerData;

/** One player's rank and chat settings. */
public class RankedPlayer {
    public enum Privacy {
        High, Medium, Low
    }

    public static class Rank {
        public final String name;
        public final boolean isStaff;

        Rank(String name, boolean isStaff) {
            this.name = name;
            this.isStaff = isStaff;
        }
    }

    public final String playerName;
    public final UUID playerUUID;
    public final Rank rank;
    public final Privacy pmPrivacy;
    public final boolean disguised;
    public final String disguiseName;
    private final Configuration settings;

    RankedPlayer(String playerName, UUID playerUUID, Configuration settings) {
        this.playerName = playerName;
        this.playerUUID = playerUUID;
        this.settings = settings;
        rank = new Rank(settings.getString("rank", ""), settings.getBoolean("staff"));
        pmPrivacy = Privacy.valueOf(settings.getString("privacy", "Low"));
        disguiseName = settings.getString("disguise", null);
        disguised = disguiseName != null;
    }

    /** The rank before the name, or the disguise alone. */
    public String getDisplayName() {
        return disguised ? disguiseName : rank.name.isEmpty() ? playerName : "[" + rank.name + "] " + playerName;
    }

    public boolean getIsIgnoring(UUID other) {
        for (String name : settings.getStringList("ignoring"))
            if (PlayerData.playerId(name).equals(other))
                return true;
        return false;
    }
}
