// Stand-in for the LanguageManager plugin, which no registry serves: only what this project calls.
package me.gamer.languagemanager.Shared;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import standin.PlayerData;

/**
 * The data folder's languages.yml (the languages and the main one), a NAME.yml of texts for each
 * language, and players.yml (player names to their language).
 */
public class Languages {
    public final List<Locale> languages = new ArrayList<>();
    public final Integer mainLanguage;
    private final Configuration players;

    public Languages(File folder, ClassLoader jar) {
        Configuration config = PlayerData.read(folder, "languages.yml", jar);
        List<String> names = config.getStringList("languages");
        for (String name : names)
            languages.add(new Locale(name, PlayerData.read(folder, name + ".yml", jar)));
        mainLanguage = names.indexOf(config.getString("main"));
        players = PlayerData.read(folder, "players.yml", jar);
    }

    /** The language a player has chosen, or null. */
    public Locale chosenBy(String player) {
        String chosen = player == null ? null : players.getString(player, null);
        for (Locale locale : languages)
            if (locale.getName().equals(chosen))
                return locale;
        return null;
    }

    /** The language a player has chosen, else the main language. */
    public Locale of(String player) {
        Locale chosen = chosenBy(player);
        return chosen != null ? chosen : languages.get(mainLanguage);
    }
}
