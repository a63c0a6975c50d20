/*
 * Handles a player declining an invitation from the party of the player named in args[1]. Every
 * Invite in that party addressed to the sender is removed. For each one, the sender gets a
 * confirmation and the other connected members are told who rejected. If no invite matched, the
 * sender gets notInvited.
 */
package me.gamer.party.bungee.Commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import me.gamer.party.bungee.Invite;
import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RejectCommand extends SubCommand {
	public MainClass plugin;
	public RejectCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		// args[1] is the inviter's name, so with fewer than two arguments the command ends without
		// a reply.
		if(args.length < 2) return;
		ProxiedPlayer player = plugin.ranksManBungee.getPlayer(args[1]);
		if(!plugin.ranksManBungee.isOnlineFor(p, player)) {
			p.sendMessage(plugin.getMessageComponent(u, "party.playerNotInParty"));
			return;
		}
		if(plugin.playerParty.containsKey(player.getUniqueId())) {
			Party party = plugin.tryGetUser(player.getUniqueId());
			// The loop runs over a copy because matching invites are removed from
			// party.invitations inside the lambda.
			ArrayList<Invite> list = new ArrayList<>(party.invitations);
			// set once an invitation for this player was found and rejected
			boolean[] rejected = {false};
			// Unlike accepting, this loop does not stop at the first match, so two invites to the
			// same player produce two rounds of messages.
			list.stream().forEach((inv) -> {
				if(inv.invited.equals(u)) {
					rejected[0] = true;
					party.invitations.remove(inv);
					p.sendMessage(plugin.getMessageComponent(u, "party.rejected"));
					HashMap<UUID, String> map = new HashMap<>(party.players);
					map.forEach((ur, name) -> {
						ProxiedPlayer proxiedPlayer = plugin.getProxy().getPlayer(ur);
						if(proxiedPlayer != null && proxiedPlayer.isConnected()) {
							if(!ur.equals(u)) proxiedPlayer.sendMessage(new TextComponent(plugin.getMessage(ur, "party.playerRejected").replace("%s%", p.getDisplayName())));
						}
					});
				}
			});
			if(!rejected[0]) p.sendMessage(plugin.getMessageComponent(u, "party.notInvited"));
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.playerNotInParty"));
		}
	}


}
