/*
 * Lets the party leader toggle the party's privated flag and tells only the leader the result:
 * party.private when the flag became true, party.public when it became false. No event fires, and
 * other members are not told. Non-leaders and players outside a party get an error message
 * instead.
 */
package me.gamer.party.bungee.Commands;

import java.util.UUID;

import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PrivateCommand extends SubCommand {
	public MainClass plugin;
	public PrivateCommand(MainClass pl) {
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
				party.privated = !party.privated;
				p.sendMessage(new TextComponent(party.privated ? plugin.getMessage(u, "party.private") : plugin.getMessage(u, "party.public")));
			}else {
				p.sendMessage(plugin.getMessageComponent(u, "party.notPartyLeader"));
			}
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}
}
