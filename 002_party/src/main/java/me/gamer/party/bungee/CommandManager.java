/*
 * Handles the party command on a BungeeCord proxy. If the first argument matches a registered
 * subcommand, that subcommand runs off the calling thread. Any other arguments are read as player
 * names to invite. Each name is checked for self-invites, visibility and leadership, and a party
 * led by the sender is created when none exists. The target's privacy level, the pending
 * invitations and the party members then decide whether an Invite is stored, and the target gets
 * clickable accept and reject buttons. Tab completion offers names of the other players the sender
 * can see.
 */
package me.gamer.party.bungee;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.gamer.party.bungee.Commands.SubCommand;
import me.gamer.party.bungee.Events.PlayerJoinPartyEvent;
import me.gamer.rankbungee.RankedPlayer;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class CommandManager extends Command implements TabExecutor  {

	public CommandManager() {
		super("party", "", new String[]{"p", "partys", "partymanager", "partysmanager"});
	}

	/**
	 * Lookup uses the exact first argument, so it is case-sensitive and a key must match what the
	 * player types.
	 */
	public HashMap<String, SubCommand> commands = new HashMap<>();
	/**
	 * Must be set before execute or onTabComplete runs, since both dereference it unconditionally.
	 */
	public MainClass plugin;

	public void execute(CommandSender sender, String[] args) {
	  if(sender instanceof ProxiedPlayer) {
		ProxiedPlayer p = (ProxiedPlayer) sender;
		UUID u = p.getUniqueId();
		RankedPlayer senderRanked = plugin.ranksManBungee.tryGetUser(u);
		if(args.length >= 1) {
		if(commands.containsKey(args[0])){
			// The subcommand receives the full args array, including its own name at index 0, and
			// runs on the proxy's async scheduler.
			plugin.getProxy().getScheduler().runAsync(plugin, () -> commands.get(args[0]).execute(sender, args));
		} else {
			// Skips a leading "invite" in any case, so "/party invite a b" and "/party a b" both
			// treat a and b as names to invite.
			int y = (args[0].equalsIgnoreCase("invite") ? 1 : 0);
			for(; y < args.length; y++){
				// An empty argument prints the help once and the loop moves on to the next
				// argument.
				if(args[y].isEmpty()) {
					p.sendMessage(plugin.getMessage(u, "party.commands"));
					p.sendMessages(plugin.getMessages(u, "party.commands_list"));
				} else {
					ProxiedPlayer proxiedPlayer = plugin.ranksManBungee.getPlayer(args[y]);
					if(p == proxiedPlayer) {
						p.sendMessage(plugin.getMessage(u, "party.inviteYourself"));
					} else if(!plugin.ranksManBungee.isOnlineFor(p, proxiedPlayer)) {
						p.sendMessage(plugin.getMessage(u, "party.notOnline").replace("%s%", args[y]));
					} else {
						RankedPlayer rankedPlayer = plugin.ranksManBungee.tryGetUser(proxiedPlayer.getUniqueId());
						// Only the leader may invite; other members are told so and the next name
						// is tried. A sender without a party becomes the leader of a new one,
						// registered in playerParty and partys, with a join event fired for the
						// sender.
						if(plugin.playerParty.containsKey(u)) {
							Party joined = plugin.tryGetUser(u);
							if(!joined.partyLeader.equals(u)) {
								p.sendMessage(plugin.getMessage(u, "party.notPartyLeader"));
								continue;
							}
						} else {
							Party party = new Party(u, p.getName(), true);
							plugin.playerParty.put(u, party);
							Invite invite = new Invite();
							invite.invited = proxiedPlayer.getUniqueId();
							invite.party = party;
							invite.timeWhenExpires = System.currentTimeMillis() + 60000;
							invite.name = proxiedPlayer.getName();
							plugin.partys.add(party);
							plugin.getProxy().getPluginManager().callEvent(new PlayerJoinPartyEvent(party, p));
					
						}
						
						// Read back from the plugin so both branches continue with the sender's
						// current party.
						Party joined = plugin.tryGetUser(u);
			
						// Every pending invitation is scanned, and timeWhenExpires is not
						// consulted, so an earlier invite to the same player blocks this one.
						boolean alreadyInvited = false;
						for(Invite inv : joined.invitations) {
							if(inv.invited.equals(proxiedPlayer.getUniqueId())) {
								p.sendMessage(plugin.getMessage(u, "party.alreadyInvited").replace("%s%", proxiedPlayer.getDisplayName()));
								alreadyInvited = true;
							}
						}
						
						if(alreadyInvited) {
							continue;
						}
						
						if(joined.players.containsKey(proxiedPlayer.getUniqueId())) {
							p.sendMessage(plugin.getMessage(u, "party.alreadyInParty").replace("%s%", proxiedPlayer.getDisplayName()));
						} else {
							RankedPlayer invitedRanked = this.plugin.ranksManBungee.tryGetUser(proxiedPlayer.getUniqueId());
							Boolean areFriends = plugin.friendsBungee.tryGetUser(u).friends.containsKey(proxiedPlayer.getUniqueId());
							
							// High admits only staff senders, and Medium admits staff or friends
							// of the sender. Any other level admits everyone. A rejection skips to
							// the next name without storing an invite.
							switch(invitedRanked.pmPrivacy) {
								
								case High:
									if(!senderRanked.rank.isStaff) {
										p.sendMessage(plugin.getMessage(u, "msg.canNotMessageUser").replace("%user%", proxiedPlayer.getDisplayName()));
										continue;
									}
									break;
								case Medium:
									if(!senderRanked.rank.isStaff && !areFriends) {
										p.sendMessage(plugin.getMessage(u, "msg.canNotMessageUser").replace("%user%", proxiedPlayer.getDisplayName()));
										continue;
									}
									break;
								default: break;
							}
							
							// Expiry is 60000 ms, one minute from now, and name keeps the account
							// name rather than the display name.
							Invite invite = new Invite();
							invite.invited = proxiedPlayer.getUniqueId();
							invite.party = joined;
							invite.timeWhenExpires = System.currentTimeMillis() + 60000;
							invite.name = proxiedPlayer.getName();
							joined.invitations.add(invite);
							
							
							// Ignoring suppresses only the notification; the invite is still
							// stored and the sender is still told it succeeded.
							if(!rankedPlayer.getIsIgnoring(u)) {
								RankedPlayer player = plugin.ranksManBungee.tryGetUser(p.getUniqueId());
								// The button commands carry the disguise name when the sender is
								// disguised, so accept and reject must resolve that name.
								String player_name = player.disguised ? player.disguiseName : p.getName();
								// Button labels are looked up under the invited player's UUID, not
								// the sender's.
								TextComponent acceptComponent = new TextComponent(plugin.getMessage(proxiedPlayer.getUniqueId(), "party.accept_invite"));
								acceptComponent.setColor(ChatColor.GREEN);
								acceptComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party accept " + player_name));
								ComponentBuilder builder = new ComponentBuilder(acceptComponent);
								TextComponent rejectComponent = new TextComponent(plugin.getMessage(proxiedPlayer.getUniqueId(), "party.reject_invite"));
								rejectComponent.setColor(ChatColor.RED);
								rejectComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party reject " + player_name));
								builder.append(rejectComponent);
								
								proxiedPlayer.sendMessage(plugin.getMessage(proxiedPlayer.getUniqueId(), "party.receivedInvite").replace("%s%", p.getDisplayName()));
								proxiedPlayer.sendMessage(builder.create());
							}
							p.sendMessage(plugin.getMessage(u, "party.invitedPlayer").replace("%s%", proxiedPlayer.getDisplayName()));
							// Other members still connected are told; the sender is skipped
							// because they already received invitedPlayer.
							joined.players.forEach((ur, name) -> {
								ProxiedPlayer member = plugin.getProxy().getPlayer(ur);
								if(member != null && member.isConnected()) {
									if(!ur.equals(u)) {
										member.sendMessage(plugin.getMessage(ur, "party.leaderInvitedPlayer").replace("%s%", proxiedPlayer.getDisplayName()));
									}
								}
							});
						}
					}
				}
				
			}}} else {
				p.sendMessage(plugin.getMessage(u, "party.commands"));
				p.sendMessages(plugin.getMessages(u, "party.commands_list"));
			}} else {
				sender.sendMessage("Only players can use partys!");
			}
  }
	



    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        Set<String> matches = new HashSet<>();
        if (args.length >= 1) {
            // Only the last argument is completed, as a lowercased prefix.
            String search = args[args.length - 1]
                    .toLowerCase();
            for (ProxiedPlayer player : this.plugin.getProxy().getPlayers()) {
                if (player.equals(sender)) {
                    continue;
                }
                // Disguised players are offered under their disguise name. Matching ignores case,
                // but the original spelling is returned, so "ab" yields "Abby".
                String playerName = this.plugin.ranksManBungee.isDisguised(player.getName()) ? this.plugin.ranksManBungee.tryGetUser(player.getUniqueId()).disguiseName : player.getName();
                if (playerName.toLowerCase().startsWith(search)) {
                    // A player sender only gets names that pass isOnlineFor, while other senders
                    // get every match; the Set drops duplicate names.
                    if (sender instanceof ProxiedPlayer) {
                        if (this.plugin.ranksManBungee.isOnlineFor((ProxiedPlayer) sender, player)) {
                            matches.add(playerName);
                        }
                        continue;
                    }
                    matches.add(playerName);
                }
            }
        }
        return matches;
    }
	
}
