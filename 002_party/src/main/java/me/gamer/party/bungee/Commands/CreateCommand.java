/*
 * Creates a new party led by the sender unless tryGetUser already finds one for them. The party is
 * registered both in plugin.playerParty under the sender's UUID and in plugin.partys.
 * PlayerJoinPartyEvent is then fired with the creator as the joining player.
 */
package me.gamer.party.bungee.Commands;

import java.util.UUID;

import me.gamer.party.bungee.Events.PlayerJoinPartyEvent;
import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class CreateCommand extends SubCommand {
	public MainClass plugin;
	public CreateCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		if(!(plugin.tryGetUser(u) == null)) {
			p.sendMessage(plugin.getMessageComponent(u, "party.alreadyParty"));
			return;
		}
		Party party = new Party(u, p.getName(), true);
		plugin.playerParty.put(u, party);
		plugin.partys.add(party);
		p.sendMessage(plugin.getMessageComponent(u, "party.created"));
		plugin.getProxy().getPluginManager().callEvent(new PlayerJoinPartyEvent(party, p));
	}

}
