// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** A YAML file with defaults; the YAML work is done by the proxy API's config package. */
public class FileConfiguration {
    private static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);
    private final File file;
    private final Configuration defaults;
    private final Configuration values;
    private final Options options = new Options();

    /**
     * Unlike Bukkit's abstract FileConfiguration, this one is built on a file and loads it here;
     * save writes back to it.
     */
    public FileConfiguration(File file, URL defaults) {
        this.file = file;
        try {
            if (defaults == null)
                this.defaults = new Configuration();
            else
                try (InputStream in = defaults.openStream()) {
                    this.defaults = YAML.load(in);
                }
            values = file.exists() ? YAML.load(file, this.defaults) : new Configuration(this.defaults);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value at a dotted path, else its default, else false. */
    public boolean getBoolean(String path) {
        return values.getBoolean(path);
    }

    public Options options() {
        return options;
    }

    /** Writes the values, and the defaults they lack when copyDefaults is set. */
    public void save() {
        if (options.copyDefaults)
            copy(defaults, "");
        file.getParentFile().mkdirs();
        try {
            YAML.save(values, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void copy(Configuration from, String prefix) {
        for (String key : from.getKeys()) {
            Object value = from.get(key);
            if (value instanceof Configuration)
                copy((Configuration) value, prefix + key + '.');
            else if (!values.contains(prefix + key))
                values.set(prefix + key, value);
        }
    }

    public class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean copy) {
            copyDefaults = copy;
            return this;
        }
    }
}
