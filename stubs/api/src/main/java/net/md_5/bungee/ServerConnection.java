// Stand-in for the proxy's connection to a backend server (a proxy internal that no registry
// serves): what the plugins call, and a channel that delivers plugin messages to the backend.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.BiConsumer;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

public class ServerConnection implements Server {
    private final ServerInfo info;
    private final BiConsumer<String, byte[]> channel;
    private volatile boolean connected = true;

    public ServerConnection(ServerInfo info, BiConsumer<String, byte[]> channel) {
        this.info = info;
        this.channel = channel;
    }

    @Override
    public ServerInfo getInfo() {
        return info;
    }

    @Override
    public void sendData(String tag, byte[] data) {
        channel.accept(tag, data);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect(String reason) {
        connected = false;
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        connected = false;
    }

    @Override
    public void disconnect(BaseComponent reason) {
        connected = false;
    }

    @Override
    public InetSocketAddress getAddress() {
        throw new UnsupportedOperationException("getAddress");
    }

    @Override
    public SocketAddress getSocketAddress() {
        throw new UnsupportedOperationException("getSocketAddress");
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("unsafe");
    }
}
