// Stand-in network: one BungeeCord proxy and its Spigot backend servers, host programs that no
// registry serves, run in one program and driven by typed lines.
package standin.network;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.ServerConnection;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import standin.PlayerData;

/**
 * A network folder holds the proxy's plugins/ and servers/Lobby and servers/Creative, each with
 * its own plugins/. Typed lines:
 *
 * <pre>
 * join NAME [SERVER]           a player logs in, to Lobby unless a server is named
 * quit NAME                    the player leaves the network
 * NAME /command args           the proxy's command, else the line goes on to the player's server
 * NAME text                    chat, which goes on to the player's server
 * tab NAME command line        the proxy's tab completion of the line
 * send NAME SERVER             the player moves to another server
 * hit ATTACKER VICTIM [arrow|snowball|egg|potion|pearl|hook]
 * console COMMAND              the proxy's console runs a command
 * </pre>
 *
 * Every message a player receives is printed after the player's name, a clickable part with the
 * command it runs.
 */
public final class Network {
    private final PrintStream out;
    private final Map<String, ServerInfo> backends = new LinkedHashMap<>();
    private final ProxyHost proxy;

    /** Starts the backends and then the proxy, each enabling the plugins of its folder. */
    public Network(File folder, PrintStream out) throws IOException {
        this.out = out;
        for (String server : List.of("Lobby", "Creative"))
            backends.put(server, new Backend(this, server, new File(folder, "servers/" + server)));
        proxy = new ProxyHost(this, Collections.unmodifiableMap(backends), new File(folder, "plugins"));
        for (ServerInfo backend : backends.values())
            ((Backend) backend).start();
        PluginManager plugins = proxy.getPluginManager();
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** Runs the network in a folder (the current one unless named) on the lines of standard input. */
    public static void main(String[] args) throws IOException {
        Network network = new Network(new File(args.length > 0 ? args[0] : "."), System.out);
        System.out.println("Network up: the proxy with " + network.proxy.getPluginManager().getPlugins().size()
                + " plugins, and " + String.join(" and ", network.backends.keySet()) + ".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;)
            try {
                network.type(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        network.stop();
        System.exit(0);
    }

    public ProxyServer proxy() {
        return proxy;
    }

    /** A plugin of a backend server. */
    public JavaPlugin plugin(String server, String plugin) {
        return ((Backend) backends.get(server)).getPluginManager().getPlugin(plugin);
    }

    /**
     * Disables the plugins, as the proxy does when it stops, and closes their class loaders. The
     * proxy API keeps each plugin's loader in a static set and looks classes up in all of them,
     * closed ones too; the closed ones are dropped from it, so that a network started later in
     * this JVM finds its own classes.
     */
    public void stop() throws IOException {
        Set<ClassLoader> loaders = new HashSet<>();
        for (Plugin plugin : proxy.getPluginManager().getPlugins()) {
            plugin.onDisable();
            loaders.add(plugin.getClass().getClassLoader());
        }
        try {
            Field all = Class.forName("net.md_5.bungee.api.plugin.PluginClassloader").getDeclaredField("allLoaders");
            all.setAccessible(true);
            ((Set<?>) all.get(null)).removeAll(loaders);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (ClassLoader loader : loaders)
            ((Closeable) loader).close();
        for (ServerInfo backend : backends.values())
            ((Backend) backend).stop();
    }

    public void type(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+");
        switch (words[0]) {
        case "":
            return;
        case "join":
            join(args[0], args.length > 1 ? args[1] : "Lobby");
            return;
        case "console":
            if (!proxy.getPluginManager().dispatchCommand(proxy.getConsole(), rest))
                out.println("CONSOLE: no such command");
            return;
        default:
            break;
        }
        boolean named = List.of("quit", "send", "tab", "hit").contains(words[0]);
        ProxiedPlayer player = proxy.getPlayer(named ? args[0] : words[0]);
        if (player == null) {
            out.println("Nobody of that name is online.");
            return;
        }
        switch (words[0]) {
        case "quit":
            quit(player);
            break;
        case "send":
            if (backends.containsKey(args[1]))
                connect(player, (Backend) backends.get(args[1]));
            else
                out.println("There is no server " + args[1] + ".");
            break;
        case "tab":
            List<String> suggestions = new ArrayList<>();
            proxy.getPluginManager().dispatchCommand(player, rest.split("\\s+", 2)[1], suggestions);
            Collections.sort(suggestions);
            out.println(player.getName() + " may complete with: " + suggestions);
            break;
        case "hit":
            hit(player, proxy.getPlayer(args[1]), args.length > 2 ? args[2] : "");
            break;
        default:
            say(player, rest);
        }
    }

    private void join(String name, String server) {
        if (proxy.getPlayer(name) != null || !backends.containsKey(server)) {
            out.println(name + " cannot join " + server + ".");
            return;
        }
        ProxiedPlayer player = Sender.player(this, name, PlayerData.playerId(name));
        proxy.add(player);
        proxy.getPluginManager().callEvent(new PostLoginEvent(player, backends.get(server), (event, error) -> {
        }));
        // BungeeCord connects the player to the target a PostLoginEvent listener sets. Here that
        // target is ignored, and no PreLoginEvent or LoginEvent fires.
        connect(player, (Backend) backends.get(server));
    }

    /** As the proxy does: the event first, while he is on his server; then he is removed from both. */
    private void quit(ProxiedPlayer player) {
        Sender sender = Sender.of(player);
        sender.connected = false;
        proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player));
        proxy.remove(player);
        sender.server.quit(player);
        out.println(player.getName() + " left the network.");
    }

    /** Moves a player to a server: he quits the one he is on, and the proxy fires the switch. */
    synchronized void connect(ProxiedPlayer player, Backend target) {
        Sender sender = Sender.of(player);
        Backend from = sender.server;
        if (from == target)
            return;
        if (from != null)
            from.quit(player);
        sender.server = target;
        sender.connection = new ServerConnection(target);
        target.join(player);
        out.println(player.getName() + " is on " + target.getName() + ".");
        // Only the switch fires here. BungeeCord first fires ServerConnectEvent, which can cancel
        // or redirect the move, and then ServerConnectedEvent.
        proxy.getPluginManager().callEvent(new ServerSwitchEvent(player, from));
    }

    /** The ChatEvent first; then a command of the proxy, or else the line reaches the server. */
    private void say(ProxiedPlayer player, String message) {
        ChatEvent chat = new ChatEvent(player, player.getServer(), message);
        proxy.getPluginManager().callEvent(chat);
        if (chat.isCancelled())
            return;
        String line = chat.getMessage();
        if (line.startsWith("/") && proxy.getPluginManager().dispatchCommand(player, line.substring(1)))
            return;
        out.println(player.getServer().getInfo().getName() + " gets from " + player.getName() + ": " + line);
    }

    private void hit(ProxiedPlayer attacker, ProxiedPlayer victim, String projectile) {
        Backend server = Sender.of(attacker).server;
        if (victim == null || Sender.of(victim).server != server) {
            out.println("Both players must be on one server.");
            return;
        }
        boolean cancelled = server.hit(attacker, victim, projectile);
        out.println(attacker.getName() + " hits " + victim.getName() + (projectile.isEmpty() ? "" : " with " + projectile)
                + (cancelled ? ": cancelled." : ": it lands."));
    }

    /** A plugin message from a backend reaches the proxy through the player's server connection. */
    void fromBackend(ProxiedPlayer via, String channel, byte[] data) {
        proxy.getPluginManager().callEvent(new PluginMessageEvent(via.getServer(), via, channel, data));
    }

    /** Prints a message: text, lines of text, or components with the commands they run on click. */
    void show(String name, Object message) {
        if (message instanceof String[]) {
            for (String line : (String[]) message)
                show(name, line);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object part : message instanceof Object[] ? (Object[]) message : new Object[] { message }) {
            if (!(part instanceof BaseComponent)) {
                text.append(part);
                continue;
            }
            text.append(((BaseComponent) part).toPlainText());
            ClickEvent click = ((BaseComponent) part).getClickEvent();
            if (click != null)
                text.append(" (click: ").append(click.getValue()).append(')');
        }
        out.println(name + ": " + ChatColor.stripColor(text.toString()));
    }
}
