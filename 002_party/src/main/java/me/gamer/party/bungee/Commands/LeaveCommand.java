/*
 * Removes the sender from their party. If that empties the party, it is dropped from
 * plugin.partys. If the leaver was leader, leadership passes to the first UUID in a list copied
 * from the remaining keys. The remaining connected members are then notified, PlayerLeftPartyEvent
 * fires and the sender gets a confirmation.
 */
package me.gamer.party.bungee.Commands;

import java.util.ArrayList;
import java.util.UUID;

import me.gamer.party.bungee.Events.PlayerLeftPartyEvent;
import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class LeaveCommand extends SubCommand{
	public MainClass plugin;
	
	public LeaveCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		if(plugin.playerParty.containsKey(u)) {
			Party joined = plugin.tryGetUser(u);
				// The removal happens before the checks below, so size() counts only the others
				// and a departing leader can never be picked as successor.
				joined.players.remove(u);
			if(joined.players.size() == 0) {
				plugin.partys.remove(joined);
				for(UUID uu : joined.players.keySet()) {
					plugin.left.remove(uu);
				}
				}else if(joined.partyLeader.equals(u)) {
				ArrayList<UUID> members = new ArrayList<>(joined.players.keySet());
					// The successor is whichever key the players map yields first, so which member
					// that is depends on that map's iteration order.
					joined.partyLeader = members.get(0);
				}
				plugin.playerParty.remove(u);
				// When the party has just emptied, this list is empty and nobody is messaged.
				ArrayList<UUID> list = new ArrayList<>(joined.players.keySet());
				for(UUID uu :list) {
					ProxiedPlayer player = plugin.getProxy().getPlayer(uu);
					if(player != null && player.isConnected()) {
						player.sendMessage(new TextComponent(plugin.getMessage(uu, "party.left").replace("%s%", p.getDisplayName())));
					}
				}
				plugin.getProxy().getPluginManager().callEvent(new PlayerLeftPartyEvent(joined, p));
				p.sendMessage(plugin.getMessageComponent(u, "party.leftParty"));
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}
}
