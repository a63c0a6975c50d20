// Stand-in for the LanguageManager plugin, which no registry serves: only what this project calls.
package me.gamer.languagemanager.Bungee;

import java.util.List;
import java.util.UUID;

import me.gamer.languagemanager.Shared.Languages;
import me.gamer.languagemanager.Shared.Locale;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

/** The proxy half: texts for online players in their own language. */
public class MainClassBungee extends Plugin {
    public List<Locale> languages;
    public Integer mainLanguage;
    private Languages files;

    @Override
    public void onEnable() {
        files = new Languages(getDataFolder(), getClass().getClassLoader());
        languages = files.languages;
        mainLanguage = files.mainLanguage;
    }

    public boolean userHasLocale(UUID player) {
        return files.chosenBy(name(player)) != null;
    }

    public Locale tryGetUser(UUID player) {
        return files.chosenBy(name(player));
    }

    public String getMessage(UUID player, String node) {
        return files.of(name(player)).getMessage(node);
    }

    public String[] getMessages(UUID player, String node) {
        return files.of(name(player)).getMessages(node);
    }

    private String name(UUID player) {
        ProxiedPlayer online = getProxy().getPlayer(player);
        return online == null ? null : online.getName();
    }
}
