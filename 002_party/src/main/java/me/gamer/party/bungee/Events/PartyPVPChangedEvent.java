/*
 * Event that carries a party and its new pvp setting as a boxed Boolean, both fixed when it is
 * constructed.
 */
package me.gamer.party.bungee.Events;

import me.gamer.party.bungee.Party;

import net.md_5.bungee.api.plugin.Event;

public class PartyPVPChangedEvent extends Event {
    
    Party party;
    Boolean pvp;
    
    public PartyPVPChangedEvent(Party p, Boolean pvp){
        party = p;
        this.pvp = pvp;
    }
    
    public Party getParty(){
        return party;
    }
    
    public Boolean getPVP(){
        return pvp;
    }
    
}
