// Stand-in support shared by the stand-in network, API and plugins; not part of any real API.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** Data files of the stand-in plugins, and the ids that players go by. */
public final class PlayerData {
    private PlayerData() {
    }

    /** The id an offline-mode proxy gives a player name, so data files can name players. */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a YAML file of a data folder, first writing the jar's copy of it when it is absent. */
    public static Configuration read(File folder, String file, ClassLoader jar) {
        try {
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(writeDefault(folder, file, jar));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the jar's copy of a file into a data folder unless the file is there; returns it. */
    public static File writeDefault(File folder, String file, ClassLoader jar) {
        File data = new File(folder, file);
        if (!data.exists())
            try (InputStream in = jar.getResourceAsStream(file)) {
                folder.mkdirs();
                Files.copy(in, data.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        return data;
    }
}
