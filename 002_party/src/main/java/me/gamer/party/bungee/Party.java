/*
 * Holds one party's members by UUID and name, its pending invitations, its leader and its flags.
 */
package me.gamer.party.bungee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Party {

    /**
     * The creator becomes the only member and the leader; muted and pvp start off, and privacy
     * comes from priv.
     */
    public Party(UUID u, String name, Boolean priv)
    {
        players.put(u, name);
        partyLeader = u;
        muted = false;
        privated = priv;
        pvp = false;
    }

	public HashMap<UUID, String> players = new HashMap<UUID, String>();
	public ArrayList<Invite> invitations = new ArrayList<Invite>();
	public UUID partyLeader;
	public Boolean muted;
	public Boolean privated;
	public Boolean pvp;
}
