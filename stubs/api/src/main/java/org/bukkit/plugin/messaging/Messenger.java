// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin channels of one server: who listens to each, and who may send on each. */
public class Messenger {
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(plugin.getName() + ':' + channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + ':' + channel);
    }

    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, List.of()))
            listener.onPluginMessageReceived(channel, player, message);
    }
}
