/*
 * Lets a party leader pull every connected member onto the server the leader is on. The leader and
 * any member already on that server are skipped. The rest are connected there and told the server
 * name, and then the leader gets warpedParty with the same name. Non-leaders and players outside a
 * party only get an error message.
 */
package me.gamer.party.bungee.Commands;

import java.util.UUID;

import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class WarpCommand extends SubCommand {
	public MainClass plugin;

	public WarpCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer) sender;
		UUID u = p.getUniqueId();
		if (plugin.playerParty.containsKey(u)) {
			Party party = plugin.tryGetUser(u);
			if (party.partyLeader.equals(u)) {
				party.players.forEach((ur, name) -> {
					ProxiedPlayer proxiedPlayer = plugin.getProxy().getPlayer(ur);
					if (proxiedPlayer != null && proxiedPlayer.isConnected()) {
						if (!ur.equals(u)) {
							// The ServerInfo objects are compared by reference, so a member on
							// that same ServerInfo is neither reconnected nor messaged.
							if (proxiedPlayer.getServer().getInfo() != p.getServer().getInfo()) {
								proxiedPlayer.connect(p.getServer().getInfo());
								proxiedPlayer.sendMessage(new TextComponent(plugin.getMessage(ur, "party.warped")
										.replace("%s%", p.getServer().getInfo().getName())));
							}
						}
					}
				});
				p.sendMessage(new TextComponent(plugin.getMessage(u, "party.warpedParty")
						.replace("%s%", p.getServer().getInfo().getName())));
			} else {
				p.sendMessage(plugin.getMessageComponent(u, "party.notPartyLeader"));
			}
		} else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}
}
