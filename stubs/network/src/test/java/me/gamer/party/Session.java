package me.gamer.party;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

import net.md_5.bungee.api.plugin.Plugin;
import standin.PlayerData;
import standin.network.Network;

/**
 * A copy of the network that the build lays out in target/network, with the Partys jar and the
 * stand-in plugins, started in this JVM. Lines are typed as on the console of the start command.
 */
final class Session implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final Network network;
    final File folder;
    /** What the proxy logs while the session runs, such as an exception thrown by a listener. */
    final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler log = new StreamHandler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }
    };
    private int read;

    /** Starts a copy of the network in folder, after writing the given files (path, text) into it. */
    Session(Path folder, String... files) throws IOException {
        this.folder = folder.toFile();
        Path layout = Paths.get("network");
        try (Stream<Path> paths = Files.walk(layout)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                if (!Files.isDirectory(path))
                    Files.copy(path, Files.createDirectories(folder.resolve(layout.relativize(path)).getParent())
                            .resolve(path.getFileName()));
        }
        for (int i = 0; i < files.length; i += 2)
            Files.writeString(Files.createDirectories(folder.resolve(files[i]).getParent()).resolve(
                    Paths.get(files[i]).getFileName()), files[i + 1]);
        network = new Network(this.folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        Logger.getLogger("Proxy").addHandler(log);
    }

    /** Types the lines and returns what they printed. */
    String type(String... lines) {
        for (String line : lines)
            network.type(line);
        return fresh();
    }

    private synchronized String fresh() {
        String all = printed.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Waits up to five seconds for the one-second timer to print a line holding the text. */
    String await(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder(fresh());
        for (long end = System.currentTimeMillis() + 5000; !seen.toString().contains(text)
                && System.currentTimeMillis() < end; seen.append(fresh()))
            Thread.sleep(50);
        return seen.toString();
    }

    /** The id a player has on the network, online or not. */
    static UUID id(String player) {
        return PlayerData.playerId(player);
    }

    Plugin proxyPlugin() {
        return network.proxy().getPluginManager().getPlugin("Partys");
    }

    /** A public field of a plugin's object, which the test cannot name by type. */
    static Object field(Object of, String name) throws ReflectiveOperationException {
        return of.getClass().getField(name).get(of);
    }

    /** Calls a public method of a plugin's object by name. */
    static Object call(Object on, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : on.getClass().getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                return method.invoke(on, args);
        throw new NoSuchMethodException(name);
    }

    @Override
    public void close() throws IOException {
        Logger.getLogger("Proxy").removeHandler(log);
        network.stop();
    }
}
