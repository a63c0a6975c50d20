/*
 * Runs the proxy side of a party system: it registers the party subcommands and listeners, keeps
 * every party and a member-to-party index in memory, and keeps backend servers informed over the
 * "BungeeCord" plugin channel. Parties live in partys and are indexed by member in playerParty.
 * Lookups from event code go through tryGetUser and userIsInAParty, which read playerParty on a
 * two-thread pool. A once-a-second timer expires invitations. The same timer also removes members
 * whose five-minute disconnect grace period, kept in left, has run out, then passes leadership on
 * or dissolves the party. Joining, switching server and pvp changes each push the party's state to
 * the affected backends, and backends can ask the proxy to warp a party or to show a player a
 * message.
 */
package me.gamer.party.bungee;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsavo.map.air.AirConcurrentMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.gamer.languagemanager.Bungee.MainClassBungee;
import me.gamer.party.bungee.Commands.AcceptCommand;
import me.gamer.party.bungee.Commands.CreateCommand;
import me.gamer.party.bungee.Commands.DisbandCommand;
import me.gamer.party.bungee.Commands.LeaveCommand;
import me.gamer.party.bungee.Commands.ListCommand;
import me.gamer.party.bungee.Commands.PVPCommand;
import me.gamer.party.bungee.Commands.PrivateCommand;
import me.gamer.party.bungee.Commands.RejectCommand;
import me.gamer.party.bungee.Commands.RemoveCommand;
import me.gamer.party.bungee.Commands.WarpCommand;
import me.gamer.party.bungee.Events.PartyPVPChangedEvent;
import me.gamer.party.bungee.Events.PlayerJoinPartyEvent;
import me.gamer.party.bungee.Events.PlayerLeftPartyEvent;
import me.gamer.rankbungee.RankedPlayer;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public final class MainClass extends Plugin implements Listener {
    /**
     * Set at the start of onEnable; getInstance returns null until then.
     */
    private static MainClass instance;
    public static MainClass getInstance() {
        return instance;
    }
    /**
     * Every live party; the timer walks this list each second while the event threads add and
     * remove parties, so it is a copy-on-write list.
     */
    public CopyOnWriteArrayList<Party> partys = new CopyOnWriteArrayList<Party>();
    /**
     * Maps each member's UUID to the party it belongs to; membership checks and lookups in this
     * class read it.
     */
    public AirConcurrentMap<UUID, Party> playerParty = new AirConcurrentMap<UUID, Party>();
    /**
     * Disconnected members mapped to the epoch-millisecond time at which their grace period ends;
     * a reconnect clears the entry, and the timer acts on it once that time has passed.
     */
    public AirConcurrentMap<UUID, Long> left = new AirConcurrentMap<UUID, Long>();


    /**
     * Location of config.yml inside the plugin's data folder, set in onEnable before the config is
     * loaded from it.
     */
    private File file;
    private Configuration config;
    private Timer timer;
    CommandManager manager;

    /**
     * Two worker threads named Partys-0 and Partys-1 on which party lookups run; being static, it
     * is shared by all instances of the class.
     */
    private final static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2, new ThreadFactoryBuilder().setNameFormat("Partys-%d").build());

    /**
     * Reads the member's party on the pool and waits at most 5 seconds; a null uuid, a member with
     * no party, a timeout, an interrupt or a task rejected after shutdown all give null.
     */
    public Party tryGetUser(final UUID uuid) {
        try {
            if (uuid == null)
                return null;
            return executor.submit(() -> {
                return playerParty.get(uuid);
            }).get(5, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            return null;
        }
    }
    /**
     * Works like tryGetUser but answers only whether a mapping exists; any failure counts as not
     * being in a party.
     */
    public Boolean userIsInAParty(final UUID uuid) {
        try {
            if (uuid == null)
                return false;
            return executor.submit(() -> {
                return playerParty.containsKey(uuid);
            }).get(5, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            return false;
        }
    }

    public void onEnable() {
        instance = this;
        try {
            if (!getProxy().getPluginsFolder().exists())
                getProxy().getPluginsFolder().createNewFile();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Fetched by name and cast to each plugin's main class, so those plugins must be present
        // under these names with these types for the casts to succeed.
        langManBungee = (MainClassBungee) getProxy().getPluginManager().getPlugin("LanguageManager");
        ranksManBungee = (me.gamer.rankbungee.MainClass) getProxy().getPluginManager().getPlugin("RanksBungee");
        friendsBungee = (me.retr0.friends.MainClass) getProxy().getPluginManager().getPlugin("Friends");
        levelMan = (me.retr0.levelmanager.Bungee.MainClass) getProxy().getPluginManager().getPlugin("LevelManager");
        file = new File(this.getDataFolder() + "/config.yml");
        // Every subcommand is put on one CommandManager under its name; "kick" and "remove" both
        // map to a RemoveCommand.
        manager = new CommandManager();
        manager.plugin = this;
        manager.commands.put("accept", new AcceptCommand(this));
        manager.commands.put("create", new CreateCommand(this));
        manager.commands.put("disband", new DisbandCommand(this));
        manager.commands.put("leave", new LeaveCommand(this));
        manager.commands.put("list", new ListCommand(this));
        manager.commands.put("private", new PrivateCommand(this));
        manager.commands.put("reject", new RejectCommand(this));
        manager.commands.put("remove", new RemoveCommand(this));
        manager.commands.put("kick", new RemoveCommand(this));
        manager.commands.put("warp", new WarpCommand(this));
        manager.commands.put("pvp", new PVPCommand(this));
        getProxy().getPluginManager().registerCommand(this, manager);
        // Two listeners are registered: this class itself and MessagingListener, which answers the
        // backend's GetParty request.
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerListener(this, new MessagingListener(this));
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdir();
            // On first start this creates an empty config.yml, adds MySQLIP with the value
            // localhost when the key is absent, and saves the file so the default is written out.
            if (!file.exists())
                file.createNewFile();
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            if (!config.contains("MySQLIP")) {
                config.set("MySQLIP", "localhost");
            }
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs Timer once per second, first after one second, on the java.util.Timer's own thread
        // rather than on the proxy's event threads.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                Timer();
            }
        }, 1000, 1000);
    }
    /**
     * Stops future ticks; once the executor is shut down, tryGetUser and userIsInAParty fall back
     * to null and false.
     */
    public void onDisable() {
        timer.cancel();
        executor.shutdown();
    }
    /**
     * Called each second by the scheduled task; it first expires invitations in every party, then
     * handles members whose disconnect grace period has ended.
     */
    public void Timer() {
        for (Party party : partys) {
            // The invitation list is copied to an array first, so removing expired entries inside
            // the loop does not disturb the walk over the list.
            Invite[] invites = party.invitations.toArray(new Invite[0]);
            for (Invite i : invites) {
                // Once an invite's expiry time is reached, it is removed and every online party
                // member is told that the invited name's invite expired.
                if (i.timeWhenExpires <= System.currentTimeMillis()) {
                    party.invitations.remove(i);
                    i.party.players.forEach((UUID, name) -> {
                        ProxiedPlayer player = getProxy().getPlayer(UUID);
                        if (player != null && player.isConnected()) {
                            player.sendMessage(new TextComponent(langManBungee.getMessage(player.getUniqueId(), "party.inviteExpired").replace("%s%", i.name)));
                        }
                    });
                    ProxiedPlayer player = getProxy().getPlayer(i.invited);
                    if (player != null && player.isConnected()) {
                        // The invited player, if online, is told instead with the leader's display
                        // name taken from the ranks plugin.
                        player.sendMessage(new TextComponent(langManBungee.getMessage(player.getUniqueId(), "party.yourInviteExpired").replace("%s%", ranksManBungee.tryGetUser(i.party.partyLeader).getDisplayName())));
                    }
                }
            }
        }
        // Players whose offline grace period has run out are removed from their party
        left.clone().forEach((u, i) -> {
            // i is the end of the grace period: a member who disconnected at time t holds t +
            // 300000, so this branch fires on the first tick after five minutes.
            if (System.currentTimeMillis() > i) {
                // A member who no longer has a party only has their leftover entries cleared.
                Party party = tryGetUser(u);
                if (party == null) {
                    left.remove(u);
                    playerParty.remove(u);
                    return;
                }
                // The member is taken out of players before the size checks, so the counts below
                // no longer include them.
                party.players.remove(u);
                RankedPlayer leftP = ranksManBungee.tryGetUser(u);
                // A timed-out leader leaves at most one member behind in the first case, and the
                // party is then dissolved with every remaining member unindexed; otherwise
                // leadership passes on.
                if (u.equals(party.partyLeader)) {
                    if (party.players.size() <= 1) { //DISBAND
                        for (UUID uu : party.players.keySet()) {
                            playerParty.remove(uu);
                        }
                        partys.remove(party);
                        left.remove(u);
                    }
                    else {//CHANGE LEADER
                        // The new leader is whichever UUID the HashMap key set yields first, so
                        // join order does not decide who gets it.
                        ArrayList<UUID> members = new ArrayList<UUID>(party.players.keySet());
                        party.partyLeader = members.get(0);
                        // The new leader receives one message; every other online member receives
                        // another, naming both the new leader and the member who was removed.
                        for (UUID uu : party.players.keySet()) {
                            ProxiedPlayer player = getProxy().getPlayer(uu);
                            if (player != null && player.isConnected()) {
                                if (player.getUniqueId().equals(party.partyLeader)) {
                                    player.sendMessage(new TextComponent(getMessage(uu, "party.youNewPartyLeaderOffline").replace("%left%", leftP.getDisplayName())));
                                } else {
                                    player.sendMessage(new TextComponent(getMessage(uu, "party.newPartyLeaderOffline").replace("%s%", ranksManBungee.tryGetUser(party.partyLeader).getDisplayName()).replace("%left%", leftP.getDisplayName())));
                                }
                            }
                        }
                    }
                }
                else {//LEFT
                    // Example: in a two-member party the non-leader times out, one member remains,
                    // so the party is dissolved and that last member is unindexed without a
                    // message.
                    if (party.players.size() <= 1) {
                        for (UUID uu : party.players.keySet()) {
                            playerParty.remove(uu);
                        }
                        partys.remove(party);
                        left.remove(u);
                        playerParty.remove(u);
                    } else {
                        // Otherwise each remaining online member is told who was removed for being
                        // offline.
                        for (UUID uu : party.players.keySet()) {
                            ProxiedPlayer player = getProxy().getPlayer(uu);
                            if (player != null && player.isConnected()) {
                                player.sendMessage(new TextComponent(getMessage(uu, "party.leftOffline").replace("%s%", leftP.getDisplayName())));
                            }
                        }
                    }
                }
                // Unindexes the timed-out member in every branch; where left still holds u, as
                // after a leader change or a member leaving a larger party, the next tick's lookup
                // returns null and the null branch drops the entry.
                playerParty.remove(u);
            }
        });
    }

    /**
     * Dependency plugins set in onEnable; MessagingListener reads them through its plugin
     * reference.
     */
    public MainClassBungee langManBungee;
    public me.gamer.rankbungee.MainClass ranksManBungee;
    public me.retr0.friends.MainClass friendsBungee;
    public me.retr0.levelmanager.Bungee.MainClass levelMan;

    /**
     * Looks up a message node in the given player's language through the language plugin;
     * getMessageComponent wraps the same text for sending.
     */
    public String getMessage(UUID u, String node){
        return langManBungee.getMessage(u, node);
    }
    public TextComponent getMessageComponent(UUID u, String node) {
        return new TextComponent(langManBungee.getMessage(u, node));
    }
    public String[] getMessages(UUID u, String node){
        return langManBungee.getMessages(u, node);
    }
    /**
     * Turns each line of a multi-line message into its own component, keeping the order of the
     * lines.
     */
    public TextComponent[] getMessagesComponent(UUID u, String node) {
        ArrayList<TextComponent> textComponents = new ArrayList<TextComponent>();
        for (String s : langManBungee.getMessages(u, node)) {
            textComponents.add(new TextComponent(s));
        }
        return textComponents.toArray(new TextComponent[0]);
    }

    /**
     * A reconnect within the grace period cancels the pending removal, so the player keeps their
     * place in the party.
     */
    @EventHandler
    public void onJoin(PostLoginEvent e) {
        left.remove(e.getPlayer().getUniqueId());
    }
    @EventHandler
    public void onLeave(PlayerDisconnectEvent e) {
        // Only party members are handled; the lookup runs twice, once for membership and once for
        // the party object, each on the pool.
        if (userIsInAParty(e.getPlayer().getUniqueId())) {
            Party party = tryGetUser(e.getPlayer().getUniqueId());
            // The disconnecting player is the only member: the left event fires with that player,
            // then the party and its index entries are removed at once.
            if (party.players.size() <= 1) {//DISBAND
                this.getProxy().getPluginManager().callEvent(new PlayerLeftPartyEvent(party, e.getPlayer()));
                left.remove(e.getPlayer().getUniqueId());
                playerParty.remove(e.getPlayer().getUniqueId());
                partys.remove(party);
            }
            else {
                // Other members keep their membership; the timer removes them once this moment has
                // passed unless they reconnect first.
                left.put(e.getPlayer().getUniqueId(), System.currentTimeMillis() + (5 * 60) * 1000);
            }
        }
    }
    /**
     * Tells the joining player's current backend the party's makeup; the backend must read the
     * fields in the written order: tag, leader name, leader UUID, joining player's name, member
     * list, pvp flag.
     */
    @EventHandler
    public void OnPartyJoin(PlayerJoinPartyEvent e) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // Members are written as uuid:name pairs, and the separator is added only once the builder
        // is non-empty, so two members give uuid1:name1;uuid2:name2.
        StringBuilder builder = new StringBuilder();
        tryGetUser(e.getPlayer().getUniqueId()).players.forEach((uuid, s) -> {
            if (!builder.toString().equalsIgnoreCase(""))
                builder.append(";");
            builder.append(uuid.toString());
            builder.append(":");
            builder.append(s);
        });
        out.writeUTF("AddToParty");
        out.writeUTF(ranksManBungee.tryGetUser(e.getParty().partyLeader).playerName);
        out.writeUTF(ranksManBungee.tryGetUser(e.getParty().partyLeader).playerUUID.toString());
        out.writeUTF(e.getPlayer().getName());
        out.writeUTF(builder.toString());
        out.writeBoolean(e.getParty().pvp);
        e.getPlayer().getServer().getInfo().sendData("BungeeCord", out.toByteArray());
    }
    @EventHandler
    public void OnPartyLeave(PlayerLeftPartyEvent e) {
        // An offline member (disband fires the event for him too) is on no backend.
        if (e.getPlayer() == null) return;
        // The backend message carries only the tag and the player's name and goes to the server
        // the player is on.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("RemoveFromParty");
        out.writeUTF(e.getPlayer().getName());
        e.getPlayer().getServer().getInfo().sendData("BungeeCord", out.toByteArray());
    }
    @EventHandler
    public void OnPartyPVPChanged(PartyPVPChangedEvent e) {
        // The leader's name identifies the party on the backend (only the leader, who is online,
        // turns pvp over); an offline member is on no backend and is skipped.
        String partyName = getProxy().getPlayer(e.getParty().partyLeader).getName();
        // One message per online member, sent to that member's own server, carrying the tag, the
        // leader's name and the new pvp state.
        e.getParty().players.forEach((uuid, name) -> {
            if (getProxy().getPlayer(uuid) == null) return;
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("EnablePartyPVP");
            out.writeUTF(partyName);
            out.writeBoolean(e.getPVP());
            getProxy().getPlayer(uuid).getServer().getInfo().sendData("BungeeCord", out.toByteArray());
        });
    }
    @EventHandler
    public void onSwitch(ServerSwitchEvent e) {
        // A member arriving on a new backend gets the same AddToParty message as on joining, so
        // the new server learns the party; non-members trigger nothing.
        if (playerParty.containsKey(e.getPlayer().getUniqueId())) {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            StringBuilder builder = new StringBuilder();
            tryGetUser(e.getPlayer().getUniqueId()).players.forEach((uuid, s) -> {
                if (!builder.toString().equalsIgnoreCase(""))
                    builder.append(";");
                builder.append(uuid.toString());
                builder.append(":");
                builder.append(s);
            });
            out.writeUTF("AddToParty");
            out.writeUTF(ranksManBungee.tryGetUser(tryGetUser(e.getPlayer().getUniqueId()).partyLeader).playerName);
            out.writeUTF(ranksManBungee.tryGetUser(tryGetUser(e.getPlayer().getUniqueId()).partyLeader).playerUUID.toString());
            out.writeUTF(e.getPlayer().getName());
            out.writeUTF(builder.toString());
            out.writeBoolean(tryGetUser(e.getPlayer().getUniqueId()).pvp);
            e.getPlayer().getServer().getInfo().sendData("BungeeCord", out.toByteArray());
        }
    }
    @EventHandler
    public void onChat(ChatEvent e) {
        // On the Creative server "/p" is rewritten to the plot command
        if ((e.getMessage().startsWith("/p ") || e.getMessage().equalsIgnoreCase("/p")) && e.getSender() instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) e.getSender();
            if (p.getServer() != null && p.getServer().getInfo() != null && p.getServer().getInfo().getName().equalsIgnoreCase("Creative")) {
                String message = e.getMessage();
                // substring(2) drops "/p", so "/p home" becomes "/plot home" and a bare "/P"
                // becomes "/plot"; the "/p " prefix test is case-sensitive, but the bare form is
                // not.
                message = "/plot" + message.substring(2);
                e.setMessage(message);
            }
        }
    }
    @EventHandler
    public void onPluginMessage(PluginMessageEvent e) {
        // The first UTF string names the request and the remaining fields are read in the order
        // the backend wrote them; messages not sent by a backend server are ignored.
        if (e.getTag().equalsIgnoreCase("BungeeCord")) {
            if (!(e.getSender() instanceof Server)) {
                return;
            }
            ByteArrayDataInput in = ByteStreams.newDataInput(e.getData());
            try {
                String channel = in.readUTF();
                // Reads one player name and, if that player is online on the proxy, sends them the
                // party.notPartyLeader message.
                if (channel.equals("PartyNotifyNotLeader")) {
                    String player = in.readUTF();
                    ProxiedPlayer p = getProxy().getPlayer(player);
                    if (p != null) {
                        p.sendMessage(getMessageComponent(p.getUniqueId(), "party.notPartyLeader"));
                    }
                }
                else if (channel.equals("PartyRequestAllPlayers")) {
                    String player = in.readUTF();
                    String server;
                    try {
                        server = in.readUTF();
                    }
                    catch (Exception ee) {
                        server = null;
                    }
                    ProxiedPlayer p = ranksManBungee.getPlayer(player);
                    // An unknown player name leaves info null, and the check below drops the request.
                    ServerInfo info = server != null ? getProxy().getServerInfo(server) : p != null ? p.getServer().getInfo() : null;
                    if (p != null && playerParty.containsKey(p.getUniqueId())) {
                        Party party = tryGetUser(p.getUniqueId());
                        // Only a leader's request warps anyone; each other online member who is
                        // not already on the target is connected there and sent party.warped with
                        // the server's name.
                        if (party.partyLeader.equals(p.getUniqueId())) {
                            for (UUID u : party.players.keySet()) {
                                if (!u.equals(p.getUniqueId())) {
                                    ProxiedPlayer player1 = getProxy().getPlayer(u);
                                    if (player1 == null || player1.getServer().getInfo() == info) {
                                        continue;
                                    }
                                    player1.connect(info);
                                    player1.sendMessage(new TextComponent(getMessage(u, "party.warped").replace("%s%", info.getName())));
                                }
                            }
                        }
                    }
                }
                else if (channel.equals("PartyTooBigMessage")) {
                    // Reads one player name and, if that player is online, sends them
                    // party.partyTooBig.
                    String player = in.readUTF();
                    ProxiedPlayer p = getProxy().getPlayer(player);
                    if (p != null) {
                        p.sendMessage(getMessageComponent(p.getUniqueId(), "party.partyTooBig"));
                    }
                }
            }
            catch (Exception ee) {
                // A cut-short or malformed message lands here; the stack trace is printed and the
                // event is left as it is.
                ee.printStackTrace();
                return;
            }
        }
    }
}
