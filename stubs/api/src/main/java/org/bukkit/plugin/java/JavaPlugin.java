// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import standin.PlayerData;

/** Base of a plugin's main class. Its data folder is plugins/NAME on the server that loads it. */
public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server that loads the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** config.yml of the data folder, with the jar's config.yml as its defaults. */
    public FileConfiguration getConfig() {
        if (config == null)
            config = new FileConfiguration(new File(dataFolder, "config.yml"), getClass().getClassLoader().getResource("config.yml"));
        return config;
    }

    /** Writes the jar's config.yml into the data folder unless a config.yml is there. */
    public void saveDefaultConfig() {
        PlayerData.writeDefault(dataFolder, "config.yml", getClass().getClassLoader());
    }

    public void saveConfig() {
        getConfig().save();
    }
}
