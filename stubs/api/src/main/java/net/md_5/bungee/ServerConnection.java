// Stand-in for the proxy's connection to a backend server, a proxy internal that no registry
// serves.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

public class ServerConnection implements Server {
    private final ServerInfo info;

    public ServerConnection(ServerInfo info) {
        this.info = info;
    }

    @Override
    public ServerInfo getInfo() {
        return info;
    }

    /**
     * Every method here except getInfo throws UnsupportedOperationException, unlike the proxy's
     * real server connection, which sends data, reports its state and disconnects.
     */
    @Override
    public void sendData(String tag, byte[] data) {
        throw new UnsupportedOperationException("sendData");
    }

    @Override
    public boolean isConnected() {
        throw new UnsupportedOperationException("isConnected");
    }

    @Override
    public void disconnect(String reason) {
        throw new UnsupportedOperationException("disconnect");
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        throw new UnsupportedOperationException("disconnect");
    }

    @Override
    public void disconnect(BaseComponent reason) {
        throw new UnsupportedOperationException("disconnect");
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
