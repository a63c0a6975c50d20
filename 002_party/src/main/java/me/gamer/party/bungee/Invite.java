/*
 * Pending party invitation: invited player, party, account name and expiry time in milliseconds.
 */
package me.gamer.party.bungee;

import java.util.UUID;

public class Invite {

	public Invite() {
	
	}
	
	public long timeWhenExpires;
	public UUID invited;
	public Party party;
	public String name;
}
