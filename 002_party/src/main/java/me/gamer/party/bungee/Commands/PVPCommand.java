/*
 * Lets the party leader flip the party's pvp flag. The new value is passed to
 * PartyPVPChangedEvent. Then every connected member, the leader included, is sent the enabled or
 * disabled message for that value. Non-leaders get notPartyLeader, and players outside a party get
 * notInParty.
 */
package me.gamer.party.bungee.Commands;

import java.util.HashMap;
import java.util.UUID;

import me.gamer.party.bungee.Events.PartyPVPChangedEvent;
import me.gamer.party.bungee.MainClass;
import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PVPCommand extends SubCommand {
	public MainClass plugin;
	public PVPCommand(MainClass pl) {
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
				// The flag is toggled before the event fires, so listeners see the new state; for
				// example, pvp false becomes true and the event carries true.
				party.pvp = !party.pvp;
				plugin.getProxy().getPluginManager().callEvent(new PartyPVPChangedEvent(party, party.pvp));
				// Each member's message is looked up with that member's own UUID, so every
				// recipient gets their own message text.
				HashMap<UUID, String> map = new HashMap<>(party.players);
				map.forEach((uuid, s) -> {
					ProxiedPlayer player = plugin.getProxy().getPlayer(uuid);
					if(player != null && player.isConnected()) player.sendMessage(new TextComponent(party.pvp ? plugin.getMessage(uuid, "party.pvp_enabled") : plugin.getMessage(uuid, "party.pvp_disabled")));
				});
			}else {
				p.sendMessage(plugin.getMessageComponent(u, "party.notPartyLeader"));
			}
		}else {
			p.sendMessage(plugin.getMessageComponent(u, "party.notInParty"));
		}
	}
}
