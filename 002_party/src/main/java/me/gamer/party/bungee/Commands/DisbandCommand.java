/*
 * Lets a party leader dissolve their party. Each other member is removed from plugin.playerParty
 * and plugin.left, gets a PlayerLeftPartyEvent and, if connected, a disbanded message naming the
 * leader. The leader is handled last, and then the party is dropped from plugin.partys.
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

public class DisbandCommand extends SubCommand {
	public MainClass plugin;
	public DisbandCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		if(plugin.playerParty.containsKey(u)) {
			Party party = plugin.tryGetUser(u);
			if(party.partyLeader.equals(u)) {
				HashMap<UUID, String> map =new HashMap<>(party.players);
				// The loop runs over a copy of party.players and skips the leader, so the leader's
				// event and cleanup happen once, after all members.
				map.forEach((uuid, name) -> {
					if(uuid.equals(u)) return;
					ProxiedPlayer player = plugin.getProxy().getPlayer(uuid);
					// For a member not connected to the proxy, getPlayer returns null, and that
					// null is passed to the event as is.
					plugin.getProxy().getPluginManager().callEvent(new PlayerLeftPartyEvent(party, player));
					plugin.left.remove(uuid);
					plugin.playerParty.remove(uuid);
					if(player != null && player.isConnected()) player.sendMessage(new TextComponent(plugin.getMessage(uuid, "party.disbanded").replace("%s%", p.getDisplayName())));
				});
				plugin.getProxy().getPluginManager().callEvent(new PlayerLeftPartyEvent(party, p));
				plugin.partys.remove(party);
				plugin.left.remove(u);
				plugin.playerParty.remove(u);
				p.sendMessage(plugin.getMessageComponent(u, "party.disbandedParty"));
			}else {
				p.sendMessage(plugin.getMessageComponent(u, "party.notPartyLeader"));
			}
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}

}
