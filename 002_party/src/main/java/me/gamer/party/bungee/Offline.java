/*
 * Holds a party together with an integer count of time left.
 */
package me.gamer.party.bungee;

public class Offline {
    public Integer timeLeft;
    public Party party;
}
