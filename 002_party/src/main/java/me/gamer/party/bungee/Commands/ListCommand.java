/*
 * Shows the sender their party's members as a header, a leader line and one line for everyone
 * else. The header fills %no% with the member count. The leader line fills %name% with a green or
 * red status bullet for the leader's online state plus the leader's name, and fills %section% with
 * the leader's current server or an empty string. All other members are appended after the
 * party.list_members text, each with a bullet, a name and a server.
 */
package me.gamer.party.bungee.Commands;

import java.util.HashMap;
import java.util.UUID;

import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ListCommand extends SubCommand{
	public MainClass plugin;
	public ListCommand(MainClass pl) {
		super();
		plugin = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		ProxiedPlayer p = (ProxiedPlayer)sender;
		UUID u = p.getUniqueId();
		if(plugin.userIsInAParty(u)) {
			Party party = plugin.tryGetUser(u);
			p.sendMessage(new TextComponent(plugin.getMessage(u, "party.partyMembers").replace("%no%", String.valueOf(party.players.size()))));
			ProxiedPlayer leader = plugin.getProxy().getPlayer(party.partyLeader);
			boolean leaderOnline = leader != null && leader.isConnected();
			// When the leader is offline, the name stored in party.players is shown, because the
			// proxy has no player object to ask.
			p.sendMessage(new TextComponent(plugin.getMessage(u, "party.list_leader").replace("%name%", ChatColor.GRAY + " [" + (leaderOnline ? ChatColor.GREEN.toString() : ChatColor.RED).toString() + ChatColor.BOLD.toString() + "•" + ChatColor.GRAY + "] " + ChatColor.WHITE + (leaderOnline ? leader.getName() : party.players.get(party.partyLeader))).replace("%section%", leaderOnline ? leader.getServer().getInfo().getName() : "")));
			
			StringBuilder builder = new StringBuilder(plugin.getMessage(u, "party.list_members"));
			HashMap<UUID, String> map = new HashMap<>(party.players);
			map.forEach((ur, name) -> {
				// The leader is skipped here because the leader already has a line of its own.
				if(ur.equals(party.partyLeader)) return;
				ProxiedPlayer player = plugin.getProxy().getPlayer(ur);
				// Offline members get a red bullet, their stored name and an empty server slot
				// after the "»".
				if(player == null || !player.isConnected()) {
					String playerName = name;
					builder.append(ChatColor.GRAY + " [" + ChatColor.RED.toString() + ChatColor.BOLD.toString() + "•" + ChatColor.GRAY + "] ");
					builder.append(ChatColor.WHITE + playerName);
					builder.append(ChatColor.GRAY + " » " + ChatColor.WHITE + "");
					return;
				}
				String playerName = player.getName();
				// For a disguised online player, disguiseName is shown instead of the real name;
				// isDisguised is queried with the real name in upper case.
				if(plugin.ranksManBungee.isDisguised(player.getName().toUpperCase()))playerName = plugin.ranksManBungee.tryGetUser(player.getUniqueId()).disguiseName;
				// Only connected players get this far, so this bullet always comes out green.
				builder.append(ChatColor.GRAY + " [" + (player == null ? ChatColor.RED : (player.isConnected() ? ChatColor.GREEN.toString() : ChatColor.RED)).toString() + ChatColor.BOLD.toString() + "•" + ChatColor.GRAY + "] ");
				builder.append(ChatColor.WHITE + playerName);
				builder.append(ChatColor.GRAY + " » " + ChatColor.WHITE + (player == null ? "" : (player.isConnected() ? player.getServer().getInfo().getName() : "")));
			});
			p.sendMessage(new TextComponent(builder.toString()));
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}
}
