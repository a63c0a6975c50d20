// Stand-in for the proxy's player and console connections (the proxy is a host program that no
// registry serves): the members the plugins call, answered for a typed-in player.
package standin.network;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import net.md_5.bungee.ServerConnection;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import org.bukkit.entity.Player;

/**
 * One player, who is both the proxy's ProxiedPlayer and the Player of the backend he is on, or the
 * console. Members that no plugin calls throw UnsupportedOperationException.
 */
final class Sender implements InvocationHandler {
    final String name;
    final UUID id;
    private final Network network;
    volatile Backend server;
    volatile ServerConnection connection;
    volatile boolean connected = true;

    private Sender(Network network, String name, UUID id) {
        this.network = network;
        this.name = name;
        this.id = id;
    }

    static ProxiedPlayer player(Network network, String name, UUID id) {
        return (ProxiedPlayer) Proxy.newProxyInstance(Sender.class.getClassLoader(),
                new Class<?>[] { ProxiedPlayer.class, Player.class }, new Sender(network, name, id));
    }

    static CommandSender console(Network network) {
        return (CommandSender) Proxy.newProxyInstance(Sender.class.getClassLoader(),
                new Class<?>[] { CommandSender.class }, new Sender(network, "CONSOLE", null));
    }

    static Sender of(Object player) {
        return (Sender) Proxy.getInvocationHandler(player);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
        case "getName":
        case "getDisplayName":
        case "toString":
            return name;
        case "getUniqueId":
            return id;
        case "isConnected":
            return connected;
        case "getServer":
            return connection;
        case "connect":
            // Only connect(ServerInfo) is served, and it casts the target to Backend; BungeeCord's
            // other connect overloads throw here.
            if (args.length == 1 && args[0] instanceof ServerInfo) {
                network.connect((ProxiedPlayer) self, (Backend) args[0]);
                return null;
            }
            break;
        case "sendMessage":
        case "sendMessages":
            network.show(name, args[args.length - 1]);
            return null;
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        default:
            break;
        }
        throw new UnsupportedOperationException(method.getName());
    }
}
