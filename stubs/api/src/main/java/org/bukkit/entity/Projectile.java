// Stand-in for the Spigot API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

public interface Projectile extends Entity {
    Entity getShooter();
}
