// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
