// Stand-in for a Spigot backend server, a host program that no registry serves: it loads the
// plugin.yml plugins of its own folder and carries their events and plugin messages.
package standin.network;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import standin.PlayerData;

/** One backend: the proxy's ServerInfo for it and the Spigot Server its plugins see. */
final class Backend implements ServerInfo, Server {
    private final Network network;
    private final String name;
    private final File folder;
    private final PluginManager plugins = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final List<ProxiedPlayer> players = new CopyOnWriteArrayList<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();

    Backend(Network network, String name, File folder) {
        this.network = network;
        this.name = name;
        this.folder = folder;
    }

    /** Enables the plugins of plugins/, each after those named in its depend list. */
    void start() throws IOException {
        Bukkit.setServer(this);
        Map<String, Configuration> descriptions = new LinkedHashMap<>();
        Map<String, File> jars = new LinkedHashMap<>();
        File[] files = new File(folder, "plugins").listFiles((dir, file) -> file.endsWith(".jar"));
        Arrays.sort(files);
        for (File jar : files)
            try (JarFile plugin = new JarFile(jar); InputStream yml = plugin.getInputStream(plugin.getEntry("plugin.yml"))) {
                Configuration description = ConfigurationProvider.getProvider(YamlConfiguration.class).load(yml);
                descriptions.put(description.getString("name"), description);
                jars.put(description.getString("name"), jar);
            }
        Set<String> enabled = new HashSet<>();
        for (boolean progress = true; progress;) {
            progress = false;
            for (Map.Entry<String, Configuration> plugin : descriptions.entrySet())
                if (!enabled.contains(plugin.getKey()) && enabled.containsAll(plugin.getValue().getStringList("depend"))) {
                    enable(plugin.getKey(), plugin.getValue().getString("main"), jars.get(plugin.getKey()));
                    enabled.add(plugin.getKey());
                    progress = true;
                }
        }
        descriptions.keySet().removeAll(enabled);
        // A depend list that cannot be met fails the whole start here, after the others are
        // enabled, where Spigot logs that plugin and starts without it.
        if (!descriptions.isEmpty())
            throw new IllegalStateException(name + " lacks the plugins that these depend on: " + descriptions.keySet());
    }

    private void enable(String plugin, String main, File jar) throws IOException {
        PluginLoader loader = new PluginLoader(jar.toURI().toURL());
        loaders.add(loader);
        try {
            JavaPlugin instance = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
            instance.init(this, plugin, new File(folder, "plugins/" + plugin));
            plugins.addPlugin(plugin, instance);
            instance.onEnable();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + plugin + " on " + name, e);
        }
    }

    void stop() throws IOException {
        plugins.disablePlugins();
        for (PluginLoader loader : loaders)
            loader.close();
    }

    /** A plugin's classes come from its own jar, else from the jars of the other plugins here. */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(URL jar) {
            super(new URL[] { jar }, Backend.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String className) throws ClassNotFoundException {
            try {
                return own(className);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : loaders)
                    if (other != this)
                        try {
                            return other.own(className);
                        } catch (ClassNotFoundException notThere) {
                            // try the next plugin
                        }
                throw e;
            }
        }

        private Class<?> own(String className) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(className)) {
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : super.findClass(className);
            }
        }
    }

    void join(ProxiedPlayer player) {
        players.add(player);
    }

    void quit(ProxiedPlayer player) {
        Bukkit.setServer(this);
        plugins.callEvent(new PlayerQuitEvent((Player) player));
        players.remove(player);
    }

    /** Hands a plugin message from the proxy to the listeners of its channel. */
    void deliver(ProxiedPlayer via, String channel, byte[] data) {
        Bukkit.setServer(this);
        messenger.dispatchIncomingMessage((Player) via, channel, data);
    }

    /** Fires the damage of one player on another, by hand or by a projectile; true if cancelled. */
    boolean hit(ProxiedPlayer attacker, ProxiedPlayer victim, String projectile) {
        Entity shooter = (Entity) attacker;
        Entity damager;
        switch (projectile) {
        case "":
            damager = shooter;
            break;
        case "arrow":
            damager = (Arrow) () -> shooter;
            break;
        case "snowball":
            damager = (Snowball) () -> shooter;
            break;
        case "egg":
            damager = (Egg) () -> shooter;
            break;
        case "potion":
            damager = (ThrownPotion) () -> shooter;
            break;
        case "pearl":
            damager = (EnderPearl) () -> shooter;
            break;
        case "hook":
            damager = (FishHook) () -> shooter;
            break;
        default:
            throw new IllegalArgumentException("no projectile " + projectile);
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, (Entity) victim);
        Bukkit.setServer(this);
        plugins.callEvent(event);
        return event.isCancelled();
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    /** Goes to the proxy through the first player on this server, as a player's connection would. */
    @Override
    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!messenger.isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException(source.getName() + " has not registered " + channel + " for sending");
        // Only the first player carries the message here; Spigot sends it through each online
        // player.
        if (!players.isEmpty())
            network.fromBackend(players.get(0), channel, message);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String player) {
        for (ProxiedPlayer online : players)
            if (online.getName().equalsIgnoreCase(player))
                return (Player) online;
        UUID id = PlayerData.playerId(player);
        return () -> id;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (ProxiedPlayer online : players)
            if (online.getUniqueId().equals(id))
                return (Player) online;
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        // Throws in this stub, where BungeeCord returns the players connected to the server.
        throw new UnsupportedOperationException("getPlayers");
    }

    @Override
    public boolean canAccess(CommandSender sender) {
        throw new UnsupportedOperationException("canAccess");
    }

    @Override
    public void sendData(String channel, byte[] data) {
        sendData(channel, data, true);
    }

    /** Goes to the backend through the first player on it; with nobody there it is dropped. */
    @Override
    public boolean sendData(String channel, byte[] data, boolean queue) {
        // The queue flag is ignored: with nobody on the server the data is dropped, where
        // BungeeCord queues it when queue is true.
        if (players.isEmpty())
            return false;
        deliver(players.get(0), channel, data);
        return true;
    }

    @Override
    public InetSocketAddress getAddress() {
        // Like canAccess above, this and the members below throw here, where BungeeCord returns
        // the server's configured address, motd, restriction and permission, and pings the server.
        throw new UnsupportedOperationException("getAddress");
    }

    @Override
    public SocketAddress getSocketAddress() {
        throw new UnsupportedOperationException("getSocketAddress");
    }

    @Override
    public String getMotd() {
        throw new UnsupportedOperationException("getMotd");
    }

    @Override
    public boolean isRestricted() {
        throw new UnsupportedOperationException("isRestricted");
    }

    @Override
    public String getPermission() {
        throw new UnsupportedOperationException("getPermission");
    }

    @Override
    public void ping(Callback<ServerPing> callback) {
        throw new UnsupportedOperationException("ping");
    }
}
