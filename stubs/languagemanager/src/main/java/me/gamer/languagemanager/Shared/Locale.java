// Stand-in for the LanguageManager plugin, which no registry serves: only what this project calls.
package me.gamer.languagemanager.Shared;

import net.md_5.bungee.config.Configuration;

/** One language: its name and its texts by dotted key. */
public class Locale {
    private final String name;
    private final Configuration texts;

    public Locale(String name, Configuration texts) {
        this.name = name;
        this.texts = texts;
    }

    public String getName() {
        return name;
    }

    /** The text of a key; a key with no text comes back as itself. */
    public String getMessage(String node) {
        return texts.getString(node, node);
    }

    public String[] getMessages(String node) {
        return texts.getStringList(node).toArray(new String[0]);
    }
}
