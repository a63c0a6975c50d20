/*
 * Lets a party leader kick the player named in args[1]. The target is resolved through
 * plugin.ranksManBungee and must be connected and a key of party.players. It is then removed from
 * party.players and plugin.playerParty, PlayerLeftPartyEvent fires, the remaining members are told
 * and the removed player receives party.removed.
 */
package me.gamer.party.bungee.Commands;

import java.util.HashMap;
import java.util.UUID;

import me.gamer.party.bungee.Events.PlayerLeftPartyEvent;
import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RemoveCommand extends SubCommand {
	public MainClass plugin;
	public RemoveCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		// args[1] names the player to kick, so with fewer than two arguments the command ends
		// without a reply.
		if(args.length < 2) return;
		if(plugin.playerParty.containsKey(u)) {
			Party party = plugin.tryGetUser(u);
			if(party.partyLeader.equals(u)) {
				ProxiedPlayer removed = plugin.ranksManBungee.getPlayer(args[1]);
				// This identity comparison with the sender's own ProxiedPlayer object stops the
				// leader from kicking themselves.
				if(removed == p) {
					p.sendMessage(plugin.getMessageComponent(u, "party.kickYourself"));
					return;
				}
				if(removed != null && removed.isConnected() && party.players.containsKey(removed.getUniqueId())) {
					party.players.remove(removed.getUniqueId());
					plugin.playerParty.remove(removed.getUniqueId());
					plugin.getProxy().getPluginManager().callEvent(new PlayerLeftPartyEvent(party, removed));
					
					// The copy is made after the removal, so the kicked player is not among those
					// notified here and only gets the message below.
					HashMap<UUID, String> map = new HashMap<>(party.players);
					map.forEach((uuid, name) -> {
						// Other members see playerRemoved with both %leader% and %s% filled, while
						// the leader's copy fills only %s%.
						if(!uuid.equals(u)) {
							ProxiedPlayer proxiedPlayer = plugin.getProxy().getPlayer(uuid);
							if(proxiedPlayer != null && proxiedPlayer.isConnected()) proxiedPlayer.sendMessage(new TextComponent(plugin.getMessage(uuid, "party.playerRemoved").replace("%leader%", p.getDisplayName()).replace("%s%", removed.getDisplayName())));
						}else {
							p.sendMessage(new TextComponent(plugin.getMessage(u, "party.playerRemoved").replace("%s%", removed.getDisplayName())));
						}
					});
					removed.sendMessage(plugin.getMessageComponent(removed.getUniqueId(), "party.removed"));
				}else {
					p.sendMessage(plugin.getMessageComponent(u, "party.playerNotInParty"));
				}
			}else {
				p.sendMessage(plugin.getMessageComponent(u, "party.notPartyLeader"));
			}
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}

}
