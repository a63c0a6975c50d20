/*
 * Answers a backend's "GetParty" request on the "BungeeCord" channel with a "ReturnParty" message
 * describing every member of the named player's party. Each member becomes a comma-separated entry
 * of name, display name, level, language and server, and entries are joined by "/". The language
 * is named in the requester's own language. Nothing is sent when the player is unknown or in no
 * party.
 */
package me.gamer.party.bungee;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.HashMap;
import java.util.UUID;

import me.gamer.languagemanager.Shared.Locale;
import me.gamer.rankbungee.RankedPlayer;

import net.md_5.bungee.ServerConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class MessagingListener implements Listener {
    
    public MainClass plugin;
    public MessagingListener(MainClass pl){
        plugin = pl;
    }

    /**
     * The highest priority runs this listener after the others on the same event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPluginMessage(PluginMessageEvent e) {
        if (e.getTag().equalsIgnoreCase("BungeeCord")) {
            // Only messages arriving from a backend connection are answered, and any request name
            // other than GetParty is ignored.
            if (!(e.getSender() instanceof ServerConnection)) {
                return;
            }
            final ByteArrayDataInput in = ByteStreams.newDataInput(e.getData());
            try {
                final String channel = in.readUTF();
                if (!channel.equals("GetParty")) return;

                final String playerName = in.readUTF();
                final ProxiedPlayer player = plugin.ranksManBungee.getPlayer(playerName);
                if (player == null) return;
                // A player with no party, or a lookup that times out, gets no reply.
                final Party party = plugin.tryGetUser(player.getUniqueId());

                if (party != null)
                {
                    // Entries: name,displayName,level,language,server joined by "/"
                    final StringBuilder all = new StringBuilder();
                    // Walks a copy of the member map taken up front rather than the party's live
                    // map.
                    HashMap<UUID, String> members = new HashMap<UUID, String>(party.players);
                    members.forEach((uuid, partyMember) -> {
                        final ProxiedPlayer proxiedPlayer = plugin.getProxy().getPlayer(uuid);
                        final RankedPlayer rankedPlayer = plugin.ranksManBungee.tryGetUser(uuid);
                        // The "/" goes before every entry but the first, so two members read
                        // a,b,c,d,e/f,g,h,i,j.
                        if (!all.toString().equalsIgnoreCase("")) {
                            all.append("/");
                        }
                        all.append(partyMember);
                        all.append(",");
                        all.append(rankedPlayer.getDisplayName());
                        all.append(",");
                        // The level is computed from the member's experience through the level
                        // plugin's utilities.
                        all.append(plugin.levelMan.utils.getLevel(plugin.levelMan.tryGetUser(uuid).playerExp).toString());
                        all.append(",");
                        all.append(getLanguageForLanguage(player.getUniqueId(), uuid));
                        all.append(",");
                        // The member's server name is sent only when the ranks plugin reports the
                        // member as online to the requester; otherwise the literal text null is
                        // sent.
                        if (plugin.ranksManBungee.isOnlineFor(player, proxiedPlayer)) {
                            all.append(proxiedPlayer.getServer().getInfo().getName());
                        }
                        else {
                            all.append("null");
                        }
                    });
                    final ByteArrayDataOutput out = ByteStreams.newDataOutput();
                    out.writeUTF("ReturnParty");
                    out.writeUTF(all.toString());
                    out.writeUTF(player.getName());
                    // The reply goes to the requester's current server with tag, member list, then
                    // requester name, in that order.
                    player.getServer().getInfo().sendData("BungeeCord", out.toByteArray());
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Looks up the node languages.<locale name> in the requester's language, so a member's
     * language is named in the requester's tongue.
     */
    public String getLanguageForLanguage(UUID requester, UUID whom) {
        return plugin.getMessage(requester, "languages." + getLanguageString(whom));
    }
    /**
     * Uses the member's own locale name, or the name of the locale at index mainLanguage in the
     * language plugin's list when the member has none set.
     */
    public String getLanguageString(UUID whom) {
        return plugin.langManBungee.userHasLocale(whom) ? plugin.langManBungee.tryGetUser(whom).getName() : ((Locale) plugin.langManBungee.languages.get(plugin.langManBungee.mainLanguage.intValue())).getName();
    }
}
