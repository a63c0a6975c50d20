/*
 * Keeps a server-local copy of parties, built from messages the proxy sends on the "BungeeCord"
 * plugin channel, and uses it to cancel damage between members of one party whose pvp flag is off.
 * Incoming messages add members, remove them, or change a party's pvp flag. Players who quit are
 * also removed. The list of parties and the map from player UUID to party are shared by all
 * handlers. Map lookups go through a two-thread pool with a five-second limit. onEnable must run
 * first, since it sets the static instance, registers the channel and reads the pvp switch from
 * config. The outgoing helpers send the player's name to the proxy under a fixed subchannel.
 */
package me.gamer.party.spigot;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsavo.map.air.AirConcurrentMap;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class MainClass extends JavaPlugin implements PluginMessageListener, Listener {

    public AirConcurrentMap<String, ArrayList<String>> waiting = new AirConcurrentMap<String, ArrayList<String>>();
    /**
     * Several players can map to the same Party object that also sits in partys, so edits through
     * either view are seen by both.
     */
    public AirConcurrentMap<UUID, Party> playerParty = new AirConcurrentMap<UUID, Party>();
    /**
     * Searched linearly by leader name, ignoring case; the first match wins.
     */
    public ArrayList<Party> partys = new ArrayList<Party>();
    public me.gamer.languagemanager.Spigot.MainClass langMan;
    /**
     * Loaded from the config key "party.pvpAffector" in onEnable; while false, onHit returns at
     * once and never cancels damage.
     */
    public Boolean partyPVPAffector = false;
    
    /**
     * Threads are named "Partys-0" and "Partys-1"; the pool is static and is shut down in
     * onDisable.
     */
    private static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2, new ThreadFactoryBuilder().setNameFormat("Partys-%d").build());
    
    // Looks up the player's party on the worker pool, giving up after five seconds.
    public Party tryGetUser(UUID uuid) {
        try {
            if (uuid == null) {
                return null;
            }
            // Blocks the caller for up to five seconds; a timeout, an interrupt or a failing
            // lookup all return null, the same as a player with no party.
            return executor.submit(() -> playerParty.get(uuid)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }    
    
    public static MainClass instance;
    /**
     * Returns null until onEnable has run.
     */
    public static MainClass getInstance(){
        return instance;
    }
    
    @Override
    public void onEnable(){
        instance = this;
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        getServer().getPluginManager().registerEvents(this, this);
        
        partyPVPAffector = getConfig().getBoolean("party.pvpAffector");        
        langMan = (me.gamer.languagemanager.Spigot.MainClass)Bukkit.getPluginManager().getPlugin("LanguageManager");
        // The path is relative to the server's working directory; the default config is written
        // only when the folder is missing, while defaults are copied and saved on every enable.
        File folder = new File("plugins/Partys/");
        if (!folder.exists()) {
            folder.mkdirs();
            saveDefaultConfig();
        }
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    @Override
    public void onDisable(){
        executor.shutdown();
    }
    
    public boolean partyExists(String leader){
        for(Party p : partys){
            if(p.partyLeader.equalsIgnoreCase(leader)){
                return true;
            }
        }
        return false;
    }
    
    public Party getPartyByLeader(String leader){
        for(Party p : partys){
            if(p.partyLeader.equalsIgnoreCase(leader)){
                return p;
            }
        }
        return null;
    }
    
    /**
     * Counts the entries in the players map of the sender's party.
     */
    public Integer getPlayerPartySize(UUID uuid){
        
        return tryGetUser(uuid).players.size();
    }
    
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] bytes){
        if(!channel.equals("BungeeCord")){
            return;
        }
        ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
        // The first UTF string names the subchannel; each branch must read the remaining fields in
        // the order the proxy wrote them.
        String subchannel = in.readUTF();
        if(subchannel.equals("ReturnParty")){
            in.readUTF().split(",");
            in.readUTF();
        } else if(subchannel.equals("AddToParty")){
            // AddToParty fields arrive in this order: leader name, leader UUID, the joining
            // player's name, then the member list.
            String leader = in.readUTF();
            String leaderUUID = in.readUTF();
            OfflinePlayer player1 = Bukkit.getOfflinePlayer(in.readUTF());            
            String members = in.readUTF();
            // Members are "uuid:name" pairs joined by ";", so "a:Bob;b:Ann" gives two entries with
            // UUID keys a and b. A malformed UUID or a missing ":" throws an exception.
            String[] players = members.split(";");
            if(partyExists(leader)){
                Party p = getPartyByLeader(leader);                
                for(String s : players){
                    String[] split = s.split(":");
                    // Members already present keep their stored name; only new UUIDs are added.
                    if(!p.players.containsKey(UUID.fromString(split[0]))){
                        p.players.put(UUID.fromString(split[0]), split[1]);                        
                    }
                }
                // Only the player named in the message is mapped to the party here, not every
                // listed member. No pvp flag is read in this branch.
                this.playerParty.put(player1.getUniqueId(), p);
            } else {
                Party party = new Party();
                party.partyLeader = leader;
                party.partyLeaderUUID = UUID.fromString(leaderUUID);
                for(String s : players){
                    String[] split = s.split(":");
                    if(!party.players.containsKey(UUID.fromString(split[0]))){
                        party.players.put(UUID.fromString(split[0]), split[1]);                        
                    }
                }
                // The pvp boolean follows the member list only when a new party is created.
                party.pvp = in.readBoolean();
                this.playerParty.put(player1.getUniqueId(), party);
                partys.add(party);
            }   
        } else if(subchannel.equals("RemoveFromParty")){            
            OfflinePlayer player1 = Bukkit.getOfflinePlayer(in.readUTF());
            if(player1 == null){
                return;
            }
            UUID playerUUID = player1.getUniqueId();
            Party p = tryGetUser(playerUUID);
            // A player with no party on this server has nothing to remove.
            if(p == null){
                return;
            }
            // The player is dropped from the party's members. When the member map becomes empty,
            // the whole party leaves partys, and the player's own mapping is removed in both
            // cases.
            p.players.remove(playerUUID);
            if(p.players.size() == 0){
                partys.remove(p);
            }
            playerParty.remove(playerUUID);            
        } else if(subchannel.equals("EnablePartyPVP")){
            // Fields are the leader's name, then the new pvp boolean.
            String party = in.readUTF();
            Party p = getPartyByLeader(party);
            if(p == null){
                return;
            }
            p.pvp = in.readBoolean();
        }
    }
    
    @EventHandler
    public void onLeave(PlayerQuitEvent e){        
        UUID playerUUID = e.getPlayer().getUniqueId();
        // On quit, the party is dropped from partys only if this player was its sole member. The
        // party's players map itself is not edited.
        if(playerParty.containsKey(playerUUID)){
            Party p = tryGetUser(playerUUID);
            if(p.players.size() == 1){
                partys.remove(p);                
            }
            playerParty.remove(playerUUID);
        }        
    }
    
    @EventHandler
    public void onHit(EntityDamageByEntityEvent e){
        if(!partyPVPAffector){
            return;
        }
        if(e.getEntity() instanceof Player){
            Player playerHit = (Player)e.getEntity();
            // Damage is traced to a player either directly or through the shooter of one of the
            // listed projectile types. Any other damager leaves this null, and the damage stands.
            Player damager = null;
            if(e.getDamager() instanceof Player){
                damager = (Player)e.getDamager();
                
            } else if(e.getDamager() instanceof Arrow){
                Arrow a = (Arrow)e.getDamager();
                if(a.getShooter() instanceof Player){
                    damager = (Player)a.getShooter();
                }
            } else if(e.getDamager() instanceof FishHook){
                FishHook hook = (FishHook)e.getDamager();
                if(hook.getShooter() instanceof Player){
                    damager = (Player)hook.getShooter();
                }
            } else if(e.getDamager() instanceof Snowball){
                Snowball snowball = (Snowball)e.getDamager();
                if(snowball.getShooter() instanceof Player){
                    damager = (Player)snowball.getShooter();
                }
            } else if(e.getDamager() instanceof Egg){
                Egg egg = (Egg)e.getDamager();
                if(egg.getShooter() instanceof Player){
                    damager = (Player)egg.getShooter();
                }
            } else if(e.getDamager() instanceof ThrownPotion){
                ThrownPotion potion = (ThrownPotion)e.getDamager();
                if(potion.getShooter() instanceof Player){
                    damager = (Player)potion.getShooter();
                }
            } else if(e.getDamager() instanceof EnderPearl){
                EnderPearl pearl = (EnderPearl)e.getDamager();
                if(pearl.getShooter() instanceof Player){
                    damager = (Player)pearl.getShooter();
                }
            }
            
            if(damager == null){
                return;
            }
            
            UUID playerHitUUID = playerHit.getUniqueId();
            UUID damagerUUID = damager.getUniqueId();
            
            // A player hurt by their own projectile is ignored.
            if(playerHitUUID.equals(damagerUUID)){
                return;
            }
            
            if(playerParty.containsKey(playerHitUUID) && playerParty.containsKey(damagerUUID)){
                // Party does not override equals, so this checks that both players map to the same
                // Party object. For example, two members of one party whose pvp is false get the
                // hit cancelled, and the attacker receives the "party.disabledHittingAllies"
                // message in their language.
                if(tryGetUser(playerHitUUID).equals(tryGetUser(damagerUUID)) && !tryGetUser(playerHitUUID).pvp){
                    damager.sendMessage(langMan.getMessage(damagerUUID, "party.disabledHittingAllies"));
                    e.setCancelled(true);
                }
            }
                
            
        }
    }
    
    public boolean isInParty(Player p){
        return playerParty.containsKey(p.getUniqueId());
    }
    
    /**
     * Compares the name to the stored leader name, ignoring case. A player with no party also gets
     * true.
     */
    public boolean isLeader(Player p){
        if(playerParty.containsKey(p.getUniqueId())){
            return tryGetUser(p.getUniqueId()).partyLeader.equalsIgnoreCase(p.getName());
        }else {
            return true;
        }
    }
    
    /**
     * Sends the subchannel and then the player's name; the proxy acts on it.
     */
    public void sendNotLeaderMessage(Player p){
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("PartyNotifyNotLeader");
        out.writeUTF(p.getName());
        getServer().sendPluginMessage(this, "BungeeCord", out.toByteArray());
    }
    
    /**
     * Sends only for a party member who is the leader. Checking isInParty first matters because
     * isLeader returns true for players without a party.
     */
    public void requestAllPartyMembers(Player p){
        if(isInParty(p) && isLeader(p)){
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PartyRequestAllPlayers");
            out.writeUTF(p.getName());
            getServer().sendPluginMessage(this, "BungeeCord", out.toByteArray());
        }        
    }    
    
    /**
     * Same request, with the target server name added as a third field.
     */
    public void requestAllPartyMembers(Player p, String server){
        if(isInParty(p) && isLeader(p)){
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PartyRequestAllPlayers");
            out.writeUTF(p.getName());
            out.writeUTF(server);
            getServer().sendPluginMessage(this, "BungeeCord", out.toByteArray());
        }        
    }    
    public void sendPartyTooBigMessage(Player p){
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("PartyTooBigMessage");
        out.writeUTF(p.getName());
        getServer().sendPluginMessage(this, "BungeeCord", out.toByteArray());
    }
}
