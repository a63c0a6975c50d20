// Stand-in for the BungeeCord proxy, a host program that no registry serves: the members its
// plugins call. The plugins are loaded by the API's own PluginManager.
package standin.network;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class ProxyHost extends ProxyServer {
    private final Logger logger = Logger.getLogger("Proxy");
    private final Map<String, ProxiedPlayer> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ServerInfo> servers;
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final CommandSender console;
    private final TaskScheduler scheduler = new Scheduler();

    ProxyHost(Network network, Map<String, ServerInfo> servers, File pluginsFolder) {
        this.servers = servers;
        this.pluginsFolder = pluginsFolder;
        console = Sender.console(network);
        // Only the first proxy of a JVM becomes the API's instance; the API asks it for its logger.
        if (getInstance() == null)
            setInstance(this);
        pluginManager = new PluginManager(this);
    }

    void add(ProxiedPlayer player) {
        players.put(player.getName(), player);
    }

    void remove(ProxiedPlayer player) {
        players.remove(player.getName());
    }

    /** runAsync runs the task at once, on the calling thread. */
    private static final class Scheduler implements TaskScheduler {
        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            task.run();
            // Returns null, unlike BungeeCord, whose runAsync returns a ScheduledTask that can
            // later be cancelled.
            return null;
        }

        @Override
        public void cancel(int id) {
            throw new UnsupportedOperationException("cancel");
        }

        @Override
        public void cancel(ScheduledTask task) {
            throw new UnsupportedOperationException("cancel");
        }

        @Override
        public int cancel(Plugin owner) {
            throw new UnsupportedOperationException("cancel");
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            throw new UnsupportedOperationException("schedule");
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            throw new UnsupportedOperationException("schedule");
        }

        @Override
        public Unsafe unsafe() {
            throw new UnsupportedOperationException("unsafe");
        }
    }

    @Override
    public String getName() {
        // The name and version are fixed, where BungeeCord reports its own.
        return "Stand-in proxy";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID id) {
        for (ProxiedPlayer player : players.values())
            if (player.getUniqueId().equals(id))
                return player;
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        // Throws, unlike BungeeCord, which returns its configured servers; here servers can be
        // reached only by name through getServerInfo and the map given to the constructor.
        throw new UnsupportedOperationException("getServers");
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public int getOnlineCount() {
        // Throws, unlike BungeeCord, which counts the players online; getPlayers().size() gives
        // that count here.
        throw new UnsupportedOperationException("getOnlineCount");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, whereas BungeeCord returns the commands disabled in its config.
        return List.of();
    }

    /** The API reads isLogCommands when it runs a command; it is off. */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] { ProxyConfig.class },
                (config, method, args) -> {
                    if (method.getName().equals("isLogCommands"))
                        return false;
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException("getTranslation");
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException("getConfigurationAdapter");
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException("setConfigurationAdapter");
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException("getReconnectHandler");
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException("setReconnectHandler");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("stop");
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException("stop");
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException("registerChannel");
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException("unregisterChannel");
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException("getChannels");
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException("getGameVersion");
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException("getProtocolVersion");
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("constructServerInfo");
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("constructServerInfo");
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException("broadcast");
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException("broadcast");
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException("broadcast");
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException("matchPlayer");
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException("createTitle");
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("unsafe");
    }
}
