/*
 * Event that pairs a party with the proxied player leaving it; both values are set once in the
 * constructor and only read afterwards.
 */
package me.gamer.party.bungee.Events;

import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class PlayerLeftPartyEvent extends Event {
    
    Party party;
    ProxiedPlayer player;
    
    public PlayerLeftPartyEvent(Party p, ProxiedPlayer pl){
        party = p;
        player = pl;
    }
    
    public Party getParty(){
        return party;
    }
    
    public ProxiedPlayer getPlayer(){
        return player;
    }
    
}
