/*
 * Mutable holder for one party: members by UUID with names, leader, and pvp flag.
 */
package me.gamer.party.spigot;

import java.util.HashMap;
import java.util.UUID;

public class Party {
    
    public HashMap<UUID, String> players = new HashMap<UUID, String>();
    public String partyLeader;
    public UUID partyLeaderUUID;
    public Boolean pvp;
    
}
