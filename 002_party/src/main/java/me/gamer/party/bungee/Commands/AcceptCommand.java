/*
 * Handles a player accepting a party invitation from the player named in args[1]. The target is
 * resolved through plugin.ranksManBungee. The sender must not already be in a party, and the
 * target must be in one. The target's party is then searched for an Invite addressed to the
 * sender. A match consumes that invite, adds the sender to party.players and plugin.playerParty,
 * fires PlayerJoinPartyEvent and tells the other connected members who joined.
 */
package me.gamer.party.bungee.Commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import me.gamer.party.bungee.Events.PlayerJoinPartyEvent;
import me.gamer.party.bungee.Invite;
import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class AcceptCommand extends SubCommand {
	public MainClass plugin;
	public AcceptCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		// args[1] holds the inviter's name, so with fewer than two arguments the command ends
		// without any reply.
		if(args.length < 2) return;
		
		ProxiedPlayer player = plugin.ranksManBungee.getPlayer(args[1]);
		// The party.playerNotInParty reply is reused here when isOnlineFor(p, player) is false, so
		// an offline name and a party-less player look the same to the sender.
		if(!plugin.ranksManBungee.isOnlineFor(p, player)) {
			p.sendMessage(plugin.getMessageComponent(u, "party.playerNotInParty"));
			return;
		}
		if(plugin.playerParty.containsKey(p.getUniqueId())) {
			p.sendMessage(plugin.getMessageComponent(u, "party.alreadyInAParty"));
			return;
		}else if(plugin.playerParty.containsKey(player.getUniqueId())) {
			Party party = plugin.tryGetUser(player.getUniqueId());
			// The loop runs over a copy because the matching invite is removed from
			// party.invitations inside it, and removing from a standard java.util collection while
			// iterating it is not allowed.
			ArrayList<Invite> list = new ArrayList<>(party.invitations);
			for(Invite inv : list) {
				if(inv.invited.equals(u)) {
					party.invitations.remove(inv);
					party.players.put(u, p.getName());
					plugin.playerParty.put(p.getUniqueId(), party);
					p.sendMessage(plugin.getMessageComponent(u, "party.joined"));
					plugin.getProxy().getPluginManager().callEvent(new PlayerJoinPartyEvent(party, p));
					HashMap<UUID, String> map = new HashMap<>(party.players);
					map.forEach((ur, name) -> {
						ProxiedPlayer proxiedPlayer = plugin.getProxy().getPlayer(ur);
						if(ur != u && proxiedPlayer != null && proxiedPlayer.isConnected()) {
							proxiedPlayer.sendMessage(new TextComponent(plugin.getMessage(ur, "party.playerJoined").replace("%s%", p.getDisplayName())));
						}
					});
					
					// Returning stops at the first matching invite, so the notInvited message
					// below is only reached when no invite for the sender exists.
					return;
				}
			}
			
			p.sendMessage(plugin.getMessageComponent(u, "party.notInvited"));
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.playerNotInParty"));
		}
	}
	

}
