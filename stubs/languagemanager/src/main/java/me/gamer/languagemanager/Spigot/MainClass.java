// Stand-in for the LanguageManager plugin, which no registry serves: only what this project calls.
package me.gamer.languagemanager.Spigot;

import java.util.UUID;

import me.gamer.languagemanager.Shared.Languages;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The backend half: texts for the players on this server in their own language. */
public class MainClass extends JavaPlugin {
    private Languages files;

    @Override
    public void onEnable() {
        files = new Languages(getDataFolder(), getClass().getClassLoader());
    }

    public String getMessage(UUID player, String node) {
        Player online = getServer().getPlayer(player);
        return files.of(online == null ? null : online.getName()).getMessage(node);
    }
}
