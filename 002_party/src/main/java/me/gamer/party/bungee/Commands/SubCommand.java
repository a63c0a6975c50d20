/*
 * Abstract base that each party subcommand extends, implementing execute with the sender and the
 * arguments.
 */
package me.gamer.party.bungee.Commands;

import net.md_5.bungee.api.CommandSender;

public abstract class SubCommand {
	public String name;
	public abstract void execute(CommandSender sender, String[] args);
}
